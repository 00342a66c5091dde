/*
 * Implements expanded-QName: it builds a QNameValue from a namespace argument and a local-name
 * argument, both trimmed. A null, empty or blank namespace becomes a null namespace.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ExpandedQNameFunction extends AbstractFunction {

    public boolean acceptsArgCount(int n) {
        return n == 2;
    }

    public XPathValue evaluate(ParseLocation bd, QueryContext context, XPathValue[] arguments) {
        // Only a null second argument is an error; a null first argument means no namespace.
        if (arguments[1] == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function expanded-QName: should be string");
        }
        String namespace = arguments[0] == null ? "" : arguments[0].asString().trim();
        // For example, a namespace of "  " trims to "" and is passed on as null.
        if (namespace.length() == 0) {
            namespace = null;
        }
        String localName = arguments[1].asString().trim();

        return QNameValue.of(namespace, localName);
    }

    /**
     * Returns false; evaluate checks both arguments for null itself.
     */
    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 332, (short) 0);
    }

}
