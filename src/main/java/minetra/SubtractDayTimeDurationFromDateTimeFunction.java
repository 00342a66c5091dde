package minetra;

public class SubtractDayTimeDurationFromDateTimeFunction extends AbstractFunction {
   public boolean acceptsArgCount(int nargs) {
      return nargs == 2;
   }

   /**
    * Takes exactly two arguments and returns the first, read as a date-time, minus the second,
    * read as a day-time duration.
    */
   public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
      this.checkArgType(args[0], (short)337);
      this.checkArgType(args[1], (short)346);
      DateTimeValue v1 = args[0].asDateTime();
      DayTimeDuration v2 = args[1].asDayTimeDuration();
      return v1.minus(v2);
   }

   public SequenceTypeInfo getSignature() {
      return new SequenceTypeInfo((short)337, (short)0);
   }
}
