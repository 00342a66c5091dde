package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

public class NodeNamespaceUriFunction extends AbstractFunction {
    
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    /**
     * A null argument gives an empty string. Elements and attributes give their namespace as an
     * AnyUriValue, empty when they have none. Other nodes give an empty string, and non-nodes
     * throw.
     */
    public XPathValue evaluate(ParseLocation fi, QueryContext ctx, XPathValue[] args) {
        if (args[0] == null) {
            return new StringValue("");
        }
        XPathValue arg = args[0];
        if (arg.isNode()) {
            Node node = arg.asNode();
            short type = node.getNodeType();
            if (type == Node.ELEMENT_NODE || type == Node.ATTRIBUTE_NODE) {
                String namespace = node.getNamespaceURI();
                if (namespace == null) {
                    namespace = "";
                }
                return new AnyUriValue(namespace);
            }
            return new StringValue("");
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid argument to function namespace-uri; should be single node");
    }

    public boolean isNullPropagating() {
        // it already tests for null
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 331, (short) 0);
    }
}
