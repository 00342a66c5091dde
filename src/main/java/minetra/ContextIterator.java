/*
 * Evaluates to a new LibraryChildIterator over the query context, ignoring the lazy flag, and
 * reports result type codes 350 and 1.
 */
package minetra;

public class ContextIterator extends ExpressionBase {
    public ContextIterator(ParseLocation settings) {
        super(settings);
    }

    public SequenceResult evaluate(QueryContext context, boolean lazy) {
	return new LibraryChildIterator(context);
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }
}
