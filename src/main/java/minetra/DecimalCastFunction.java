package minetra;

import java.math.BigDecimal;

public class DecimalCastFunction extends AbstractFunction {
  @Override
  public boolean acceptsArgCount(int nargs) {
    return (nargs == 1);
  }

  @Override
  public XPathValue evaluate(SettingSlot info, QueryContext context, XPathValue[] args) {
    // An empty argument yields an empty result.
    if (args[0] == null) {
      return null;
    }
    checkArgType(args[0], (short) 338);
    // Joins the integer and fraction parts with a dot, so parts 12 and 5 become 12.5.
    TimeValue v = args[0].asTime();
    return new DecimalValue(new BigDecimal(v.getIntegerPart() + "." + v.getFractionPart()));

  }

  @Override
  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 304, (short) 3);
  }
}
