/*
 * Returns, as an AnyUriValue, the namespace URI bound to a prefix on an element, with the prefix
 * as first argument and the node as second. It returns null when no binding is found.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

public class NamespaceUriForPrefixFunction extends AbstractFunction
{

    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 2;
    }

    @SuppressWarnings("null")
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        Node node;
        String prefix;
        if (args[0] == null)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid first argument to function namespace-uri-for-prefix: should be string");
        if (args[1] == null)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function namespace-uri-for-prefix: should be single element");
        prefix = args[0].asString();
        node = args[1].asInternalNode();
        // The node comes from org.w3c.dom, where type 1 is an element. Any other node kind is
        // rejected.
        if ( node.getNodeType() != 1 )
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "wrong argument type for function get-namespace-uri-for-prefix");
        // An empty prefix becomes null, which DOM's lookupNamespaceURI takes as a request for the
        // default namespace.
        if (prefix.length() == 0)
            prefix = null;
        final String result = node.lookupNamespaceURI(prefix);
        if (result != null)
            return new AnyUriValue(result);
        else
            return null;
    }

    public boolean isNullPropagating()
    {
        return false;
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo((short) 331, (short) 3);
    }
}

// end of file
