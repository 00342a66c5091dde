package minetra;

/**
 * subtract-dateTimes-yielding-yearMonthDuration: the whole months from the second dateTime to the
 * first, both taken in UTC; a part month is dropped, so the result is truncated toward zero.
 */
public class MonthsBetweenFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null || args[1] == null) {
            return null;
        }
        checkArgType(args[0], (short) 337);
        checkArgType(args[1], (short) 337);
        AbstractDateTimeValue first = args[0].asDateTime().copy().normalize();
        AbstractDateTimeValue second = args[1].asDateTime().copy().normalize();
        int months = (first.getYear() * 12 + first.getMonth()) - (second.getYear() * 12 + second.getMonth());
        // Compares the rest (day and time) to see whether the last month is complete.
        long rest = restOfMonth(first) - restOfMonth(second);
        if (months > 0 && rest < 0) {
            months--;
        } else if (months < 0 && rest > 0) {
            months++;
        }
        return new YearMonthDurationValue(0, months);
    }

    private static long restOfMonth(AbstractDateTimeValue v) {
        return (((v.getDay() * 24L + v.getHour()) * 60L + v.getMinute()) * 60L + v.getSecond()) * 1000000000L
            + v.getNanoSecond();
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 345, (short) 0);
    }
}
