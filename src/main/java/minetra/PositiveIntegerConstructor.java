package minetra;

public class PositiveIntegerConstructor extends AbstractFunction
{

  public boolean acceptsArgCount(int nargs)
  {
    // Exactly one argument.
    return nargs == 1;
  }

  public XPathValue evaluate(ParseLocation info,
                             QueryContext context,
                             XPathValue[] args) {
    // The string is passed to IntegerValue with the same type code as the signature.
    return new IntegerValue(args[0].asString(),(short)315);
  }  

  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo((short)315,(short)0);
  }
}
