/*
 * Evaluates a literal expression to a single string value holding the text given at construction;
 * both the declared type and the value use code 400.
 */
package minetra;

public class DirectContentLiteral extends ExpressionBase {

    public String name;

    public DirectContentLiteral(ParseLocation branch, String value) {
        super(branch);
    	name = value;
    }

    public SequenceTypeInfo resultType() {
    	return new SequenceTypeInfo((short) 400, (short) 0);
    }

    public SequenceResult evaluate(QueryContext context, boolean onlyUsedAsPredicate) {
        return new SingleValueResult(new StringValue(name, (short) 400));
    }

}
