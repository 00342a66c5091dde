/*
 * Tests two date arguments for equality: each is checked against type 339, converted with asDate
 * and compared through equalTo with no collator, giving a boolean value.
 */
package minetra;

public class DateEqualFunction extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2);
    }

    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 339);
        checkArgType(args[1], (short) 339);

        final XsdDate left = args[0].asDate();
        final XsdDate right = args[1].asDate();
        final boolean result = left.equalTo(right,null);
        return BooleanValue.valueOf(result);
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

}
