package minetra;

import java.math.BigDecimal;

public class SecondsFromTimeFunction extends AbstractFunction {
  @Override
  public boolean acceptsArgCount(int nargs) {
    return (nargs == 1);
  }

  @Override
  public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
    // An empty argument yields an empty result.
    if (args[0] == null) {
      return null;
    }
    checkArgType(args[0], (short) 338);
    // Adds the nanoseconds to the whole seconds, so 12 s and 500000000 ns become 12.5.
    TimeValue v = args[0].asTime();
    return new DecimalValue(BigDecimal.valueOf(v.getSecond()).add(BigDecimal.valueOf(v.getNanoSecond(), 9)));

  }

  @Override
  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 304, (short) 3);
  }
}
