package minetra;

/**
 * minetra:if-empty(value, fallback): the value, unless it is the empty sequence or a single atomic
 * value whose string value is empty; then the fallback.
 */
public class FallbackFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
		SequenceResult first = args[0].evaluate(context, ordered);
		XPathValue value = first.nextValue();
		if (value == null) {
			return args[1].evaluate(context, ordered);
		}
		XPathValue next = first.nextValue();
		if (next == null && !value.isNode() && value.asString().length() == 0) {
			return args[1].evaluate(context, ordered);
		}
		return new CoalesceFunction.ReadAheadResult(context, new XPathValue[] {value, next}, first);
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 2;
	}

	public SequenceTypeInfo getSignature() {
		return SequenceTypeInfo.ANY;
	}
}
