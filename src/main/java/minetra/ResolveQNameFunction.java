/*
 * Implements the two-argument resolve-QName. A null first argument gives null, a null or
 * non-element second argument raises a value error, and otherwise the trimmed name string and the
 * element are passed to QNameValue.resolveInContext.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ResolveQNameFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info,
            QueryContext context,
            XPathValue[] args
    ) {
        if ((args[0] == null)) {
            return null;
        }
	if ((args[1] == null)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "invalid second argument to function resolve-QName: should be single element");
        }
        // Surrounding whitespace is removed first, so " a:b " is resolved as "a:b".
        String qname = args[0].asString().trim();
        if (!(args[1] instanceof ElementImpl)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "resolve-QName: invalid second argument, should be element");
        }
        ElementImpl e = (ElementImpl) args[1];

        return QNameValue.resolveInContext(e, qname, true);
    }

    /**
     * resolve-QName is not null-propagating
     */
    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 332, (short) 3);
    }
}
