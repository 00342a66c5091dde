/*
 * Function that takes exactly one argument, converts it with asGYear and returns a new GYearValue
 * copied from its year and time-zone fields; the signature uses fixed short codes.
 */
package minetra;

public class GYearConstructor extends AbstractFunction {
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        GYearValue gYear = args[0].asGYear();
        return new GYearValue(gYear.getYear(), gYear.getTimeZoneOffset(), gYear.getHasTimeZone(), gYear.getTimeZoneZ());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 341, (short) 0);
    }
}
