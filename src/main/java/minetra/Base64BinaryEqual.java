package minetra;

import com.minetra.error.MinetraException;

/**
 * op:base64Binary-equal; either argument not of node type 334 raises error 3902.
 */
public class Base64BinaryEqual extends AbstractFunction {

    public boolean acceptsArgCount(int c) {
        return c == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0].getNodeType() != 334)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "op:base64Binary-equal() called with the first parameter not being a xs:base64Binary "
                + "but " + args[0].getTypeName());
        if (args[1].getNodeType() != 334)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "op:base64Binary-equal() called with the second parameter not being a xs:base64Binary "
                + "but " + args[1].getTypeName());
        return BooleanValue.valueOf(args[0].equalTo(args[1], null));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
