/*
 * Holds an integer literal as a fixed IntegerValue that each evaluation returns in a single-value
 * result; evalPredicate turns that number into a position index.
 */
package minetra;

import com.minetra.error.MinetraException;

public class IntegerLiteral extends ExpressionBase {

    private XPathValue value;

    public IntegerLiteral(ParseLocation info, String v) {
        super(info);
        value = new IntegerValue(v);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 307, (short) 0);
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new IntResult(value);
    }

    private static class IntResult extends SingleValueResult {

        public IntResult(XPathValue value) {
            super(value);
        }

        /**
         * -1 marks a value not yet read, so a literal equal to -1 is read again on every call.
         */
        public int cachedValue = -1;

        public int evalPredicate(short predType) {

            if (cachedValue == -1) {
                cachedValue = getValue().asInt();
            }

            int v;
            switch (predType) {
            case 0:
            case 2:
            case 4:
                v = cachedValue;
                break;
            case 1:
            case 3:
                // Types 1 and 3 shift to a zero-based index, and negatives are clamped, so literal
                // 1 gives 0 and literal 0 gives -1, then 0. Any other type throws.
                v = cachedValue - 1;
                break;
            default:
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
            }
            return v >= 0 ? v : 0;
        }
    }
}
