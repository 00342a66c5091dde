/*
 * Implements a two-argument function that is true when both arguments convert to the same node by
 * DOM identity, using Node.isSameNode rather than comparing values.
 */
package minetra;

import org.w3c.dom.Node;

public class IsSameNodeFunction extends AbstractFunction {
    public boolean acceptsArgCount(int count) {
        return count == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        Node node1 = args[0].asNode();
        Node node2 = args[1].asNode();
        return BooleanValue.valueOf(node1.isSameNode(node2));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
