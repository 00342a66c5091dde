package minetra;

public class NodeAfterFunction extends AbstractFunction {
	
  public boolean acceptsArgCount(int c) {
   	return c == 2;
  }

	public XPathValue evaluate(ParseLocation info,QueryContext context,XPathValue args[]) {
		// A missing operand gives null, not false.
		if (args[0] == null || args[1] == null) return null;
		else return BooleanValue.valueOf(DocumentOrder.compare(args[0],args[1]) > 0);
	}

  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 301,(short) 3);
  }

}
