package minetra;

/**
 * The xs:anyURI constructor: its argument cast to anyURI; an empty argument gives an empty result.
 */
public class AnyUriFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        return args[0].asAnyUri();
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 331, (short) 0);
    }
}
