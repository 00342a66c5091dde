/*
 * Returns its single argument unchanged, or null when called with none; acceptsArgCount admits
 * only zero or one argument.
 */
package minetra;

public class ContextItemFunction extends AbstractFunction {
    public boolean acceptsArgCount(int nargs) {
        return nargs == 0 || nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        return args.length == 0 ? null : args[0];
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short)350, (short)0);
    }
}
