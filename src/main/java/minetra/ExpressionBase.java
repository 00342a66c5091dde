package minetra;

/**
 * Base of the compiled XQuery expressions that XQueryTreeParser builds. Each expression keeps the
 * info of the place where it was parsed (its line, the declared options in force there) and
 * evaluates to a sequence that is read item by item.
 */
public abstract class ExpressionBase {

    public ParseLocation info;

    public ExpressionBase(ParseLocation info) {
        this.info = info;
    }

    /**
     * Evaluates this expression in the given context. When ordered is false the caller does not
     * need the items in document order.
     */
    public abstract SequenceResult evaluate(QueryContext context, boolean ordered);

    /**
     * The static type of the result. Several expressions declare it as getSignature().
     */
    public SequenceTypeInfo resultType() {
        return getSignature();
    }

    /**
     * Any item, any number of times, unless a subclass knows more.
     */
    public SequenceTypeInfo getSignature() {
        return SequenceTypeInfo.ANY;
    }

    /**
     * The options declared where this expression was parsed.
     */
    public DebugOptions.Setting getSetting() {
        return info.getSetting();
    }

    /**
     * The line of the query where this expression was parsed, for error messages. The callers
     * ask for it as getLine, getLineNumber and getSourceLine.
     */
    public int getLine() {
        return info.getLine();
    }

    public int getLineNumber() {
        return getLine();
    }

    public int getSourceLine() {
        return getLine();
    }
}
