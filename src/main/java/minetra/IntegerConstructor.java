package minetra;

public class IntegerConstructor  extends AbstractFunction {

	public IntegerConstructor() {
	}

	public boolean acceptsArgCount(int nrOfArgs) {
		return nrOfArgs == 1;
	}

	public XPathValue evaluate(ParseLocation fi, QueryContext qc, XPathValue args[]) {
		// Builds an IntegerValue from the argument's string form; the signature declares type 305.
		return new IntegerValue(args[0].asString());
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 305, (short) 0);
	}

}
