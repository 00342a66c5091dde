/*
 * Implements a one-argument boolean cast by converting the argument's string form with
 * SchemaValues.toBoolean.
 */
package minetra;

public class BooleanCastFunction extends AbstractFunction
{
  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 1;
  }

  public XPathValue evaluate(ParseLocation info,
                             QueryContext context,
                             XPathValue[] args) {
    String inval = args[0].asString();
    boolean value = SchemaValues.toBoolean(inval);
    return BooleanValue.valueOf(value);
  }  

  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo((short)301,(short)0);
  }

}
