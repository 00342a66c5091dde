package minetra;

/**
 * fn:namespace-uri-from-QName: the namespace URI of a QName, the empty anyURI when it has none;
 * an empty argument gives an empty result.
 */
public class NamespaceUriFromQNameFunction extends AbstractFunction {

    public XPathValue evaluate(SettingSlot info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return null;
        }
        checkArgType(args[0], (short) 332);
        String uri = ((QName4) args[0]).getNamespaceUri();
        return new AnyUriValue(uri == null ? "" : uri);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 331, (short) 3);
    }
}
