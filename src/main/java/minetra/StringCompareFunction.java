package minetra;

import com.ibm.icu.text.Collator;

public class StringCompareFunction extends AbstractFunction
{

  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 2 || nargs == 3;
  }

  /**
   * An absent first or second argument compares as the empty string. The optional third argument
   * selects the collator.
   */
  public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
  {
    String s1 = args[0] == null ? "" : args[0].asString();
    String s2 = args[1] == null ? "" : args[1].asString();
    Collator collator = SchemaValues.getCollator(args.length == 3 ? args[2] : null, context);
    int result;
    if (collator == null)
      result = s1.compareTo(s2);
    else
      result = collator.compare(s1, s2);
    // String.compareTo may return any magnitude ("a" against "c" gives -2), so the result is
    // clamped to -1, 0 or 1.
    if (result > 1)
      result = 1;
    else if (result < -1)
      result = -1;

    return new IntegerValue(result);
  }
  
  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 305, (short) 0);
  }
}
