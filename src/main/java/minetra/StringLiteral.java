package minetra;

/**
 * A string literal of a query. The lexer has already dropped the quotes and expanded doubled
 * quotes and entity references, so the text is the value.
 */
public class StringLiteral extends ExpressionBase {

    private final String value;

    public StringLiteral(ParseLocation info, String value) {
        super(info);
        this.value = value;
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new SingleValueResult(new StringValue(value));
    }
}
