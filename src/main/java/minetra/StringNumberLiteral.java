/*
 * Converts the literal text to a double once at construction and returns it as a new DoubleValue
 * on every evaluation.
 */
package minetra;

public class StringNumberLiteral extends ExpressionBase {

	public StringNumberLiteral(ParseLocation setting, String text) {
		super(setting);
		value = SchemaValues.toDouble(text);
	}

	public SequenceTypeInfo resultType() {
		return new SequenceTypeInfo((short) 303, (short) 0);
	}

	public SequenceResult evaluate(QueryContext context, boolean order) {
		return new SingleValueResult(new DoubleValue(value));
	}

	private double value;
}
