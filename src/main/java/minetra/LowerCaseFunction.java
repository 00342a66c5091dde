/*
 * Lower-cases the string form of its single argument.
 */
package minetra;

import java.util.Locale;

public class LowerCaseFunction extends AbstractFunction
{

  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 1;
  }

  public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
  {
    // A null argument gives an empty string rather than null.
    if (args[0] == null) {
      return new StringValue("");
    }
    // toLowerCase(Locale.ROOT) does not depend on the JVM default locale.
    return new StringValue(args[0].asString().toLowerCase(Locale.ROOT));
  }

  /**
   * Returns false, so a null argument is left for evaluate, which turns it into an empty string.
   */
  public boolean isNullPropagating()
  {
    return false;
  }

  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo((short) 318, (short) 0);
  }


}
