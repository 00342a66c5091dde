/*
 * Implements a one-argument function that returns the topmost ancestor of a node by following its
 * parent links.
 */
package minetra;

import com.minetra.error.MinetraException;

public class RootFunction extends AbstractFunction {
    public boolean acceptsArgCount(int myCount) {
        return(myCount==1);
    }
    
    public XPathValue evaluate(ParseLocation ifo, QueryContext ctx, XPathValue[] values) {
        XPathValue root;
        // An empty argument yields an empty result, a non-node raises an error, and a node without
        // a parent is its own root.
        if (values[0]==null) return null;
        root=values[0];
        if (!root.isNode()) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"root: Context item is not a node");
        XPathValue parent;
        while ((parent = root.getParentNodeImpl()) != null) {
            root=parent;
        }
        return root;
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 506, (short) 0);
    }
}
