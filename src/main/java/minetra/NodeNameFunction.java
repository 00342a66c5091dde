package minetra;

import com.minetra.error.MinetraException;

public class NodeNameFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation f, QueryContext c, XPathValue[] args) {
        // An empty argument gives the empty string; this is reachable because isNullPropagating
        // returns false.
        if (args[0]==null) return new StringValue("");

        XPathValue arg = args[0];
        // Anything other than a node is rejected with error 3902.
        if(!arg.isNode()) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid argument to function name; should be single node");

        String name = arg.asInternalNode().getNodeName();
        // A node without a name (DOM names it #text, #comment, #document...) maps to the empty string.
        return new StringValue(
            name != null && !name.startsWith("#")
                    ? name
                    : "");
    }

    /**
     * This function handles an empty argument itself.
     *
     * @return false
     */

    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }

}
