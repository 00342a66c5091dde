package minetra;

/** Function that builds a gDay value from its single argument. */
public class GDayConstructor extends AbstractFunction {

    public boolean acceptsArgCount(final int count) {
        // Exactly one argument is accepted.
        return (count == 1);
    }

    public XPathValue evaluate(
        final ParseLocation info,
        final QueryContext context,
        final XPathValue[] args)
    {
        final GDayValue gDay = args[0].asGDay();
        // Copies the day and timezone fields into a new value instead of returning the argument
        // itself.
        return (new GDayValue(gDay.getDay(), gDay.getTimeZoneOffset(), gDay.getHasTimeZone(), gDay.getTimeZoneZ()));
    }

    public SequenceTypeInfo getSignature() {
                return (new SequenceTypeInfo((short) 343, (short) 0));
    }

}
