/*
 * Evaluates a full-text match as a boolean. The result is true as soon as any value of the left
 * operand matches any token from the right operand through FullTextQueries.searchText. The
 * analyzer name comes from the expression's settings and the options string comes from the
 * constructor.
 */
package minetra;

public class FtsExpr extends BinaryExpr {
    private final String options;

    public FtsExpr(ParseLocation bd, ExpressionBase a1, ExpressionBase a2, final String options) {
        super(bd, a1, a2);
        this.options = options;
    }

    /**
     * The sort flag is not used; the result is always a new FtsResult bound to the given context.
     */
    public SequenceResult evaluate(QueryContext context, boolean sort) {
        return new FtsResult(context);
    }

    public SequenceTypeInfo getType() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    /**
     * A node is matched on its text value, and attribute text is included when the options say so.
     * Any other value is matched on asString(). The result is true when the search yields at least
     * one hit.
     */
    public static boolean matches(XPathValue n, XPathValue token, String analyzerName, String options, AbstractSession session) {
        String value;
        if ((n instanceof DomNode)) {
            final boolean deep = FullTextQueries.includesAttributes(options);
            value = ((DomNode) n).getTextValue(true, deep);
        } else {
            value = n.asString();
        }

        final String tokenString = token.asString();

        return FullTextQueries.searchText(tokenString, value, analyzerName, options, session).hasNext();
    }

    public static String getOptions(FtsExpr expr) {
        return expr.options;
    }

    private class FtsResult extends BooleanResult {
        private final String analyzerName;
        private SequenceResult leftIterator;

        public FtsResult(QueryContext context) {
            super(context);
            // Looked up once for each result object, not for each comparison.
            analyzerName = FtsExpr.this.getSetting().findValue(4);
        }

        private SequenceResult rightIterator;

        /**
         * The right operand is evaluated again for every left value, so the work grows with the
         * product of both sizes. The loop stops at the first match.
         */
        public boolean effectiveBoolean() {
            AbstractSession session = context.getSession();
            leftIterator = left.evaluate(context, false);
            XPathValue v1;
            while ((v1 = leftIterator.nextValue()) != null) {
                rightIterator = right.evaluate(context, false);
                XPathValue v2;
                while ((v2 = rightIterator.nextValue()) != null) {
                    if (matches(v1, v2, analyzerName, FtsExpr.getOptions(FtsExpr.this), session)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

}
