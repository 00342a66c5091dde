package minetra;

import com.minetra.error.MinetraException;

/**
    This class implements the Quantified Expression: "some $x in ... satisfies"
    and "every $x in ... satisfies".
 */

public class QuantifiedExpression extends BinaryExpr
{
    /** true if this expression is actually a "some $x in ... satisfies"
        expression, false if it is an "every" expression. */
    private boolean isSome;

    /** The slot used for this expression's declared variable. */
    private int declaredSlot;

    /** The declared type of the variable, 0 if none. */
    private final short requiredType;

    /** The name of this variable for error messages. */
    private final ExpandedName variableName;

    /** The occurrence value for the declared variable. */
    private final short occurrence;

    /**
        Creates a new QuantifiedExpression.

        @param info  contains lineNumber and sourceText for the error
               messages
        @param isSome
               true if this expression is actually a "some $x in ..
               satisfies" expression, false if it is an "every"
               expression
        @param declaredSlot
               The slot used for this expression's declared variable.
        @param left
               The left expression and the input expression of this
               expression's comparison
        @param right
               The right expression an the test expression of this
               expression's comparison
     */
    public QuantifiedExpression(
        ParseLocation info, boolean isSome, int declaredSlot, ExpressionBase left,
        ExpressionBase right)
    {
        // Without a declared type, the type checks in getValue() are skipped.
        this(
            info, isSome, declaredSlot, left, right, (short) 0,
            (short) 0, (ExpandedName)null);
    }


    /**
        Creates a new QuantifiedExpression. This is the version to use
        if the declared variable has a specific type.

        @param info contains lineNumber and sourceText for the error
               messages
        @param isSome
               true if this expression is actually a "some $x in ..
               satisfies" expression, false if it is an "every"
               expression
        @param declaredSlot
               The slot used for this expression's declared variable.
        @param left
               The left expression and the input expression of this expression's comparison
        @param right
               The right expression an the test expression of this
               expression's comparison
        @param requiredType
               The required type of the variable
        @param occurrence
               The occurrence of the declared type
        @param name
               A name for the variable to be used in error messages, etc. Can be null.
     */
    public QuantifiedExpression(
        ParseLocation info, boolean isSome, int declaredSlot, ExpressionBase left,
        ExpressionBase right, short requiredType, short occurrence, ExpandedName name)
    {
        super(info, left, right);

        this.isSome = isSome;
        this.declaredSlot = declaredSlot;
        this.requiredType = requiredType;
        this.occurrence = occurrence;
        variableName = name;
    }

    public SequenceResult evaluate(QueryContext ctx, boolean allowBacktrack)
    {
        return new SomeEveryResult(ctx);
    }

    public SequenceTypeInfo resultType()
    {
        return new SequenceTypeInfo(
            (short) 301, (short) 0);
    }

    /** Get the slot number associated with the declared variable in the
        given expression. */
    public static int getDeclaredSlot(QuantifiedExpression expr)
    {
        return expr.declaredSlot;
    }

    public static short getRequiredType(QuantifiedExpression expr)
    {
        return expr.requiredType;
    }

    public static short getOccurrence(QuantifiedExpression expr)
    {
        return expr.occurrence;
    }

    public static boolean isSomeQuantifier(QuantifiedExpression expr)
    {
        return expr.isSome;
    }

    public static ExpandedName getVariableName(QuantifiedExpression expr)
    {
        return expr.variableName;
    }



    private class SomeEveryResult extends SingleItemResult
    {
        private SequenceResult operand;
        private SequenceResult condition;

        public SomeEveryResult(QueryContext ctx)
        {
            super(ctx);
            // matchedValues is initialised before this body runs, as field initialisers run first.
            this.owner = QuantifiedExpression.this;
        }

        private ValueHolder matchedValues = new ValueHolder();
        public final QuantifiedExpression owner;

        public XPathValue getValue()
        {
            // The slot is bound before the condition is evaluated, so the test expression reads
            // the buffer.
            context.bindSlot(getDeclaredSlot(owner), matchedValues);

            operand = owner.left.evaluate(context, false);
            XPathValue v1;
            while ((v1 = operand.nextValue()) != null) {
                // A required type of zero disables the check. With occurrence 4, any item at all
                // is an error.
                if (getRequiredType(owner) != 0) {
                    if (getOccurrence(owner) == 4) {
                        throw new MinetraException(
                            MinetraException.XQUERY_ERROR_VALUE,
                            "line " + owner.getLineNumber() +
                            ": type declaration in " +
                            (isSomeQuantifier(owner) ? "some" : "every") +
                            " expression required the empty sequence, but found " +
                            v1.toString() + "(" + v1.typeName() + ")");
                    } else if (!InstanceOfExpression.matchesType(
                                   v1, getVariableName(owner),
                                   getRequiredType(owner),
                                   owner.getLineNumber())) {
                        throw new MinetraException(
                            MinetraException.XQUERY_ERROR_VALUE,
                            "line " + owner.getLineNumber() +
                            ": value in " +
                            (isSomeQuantifier(owner) ? "some" : "every") +
                            " statement does not have the declared type, found a " +
                            v1.typeName() + " but want " +
                            SimpleValue.typeNameOf(getRequiredType(owner)));
                    }
                }

                // Values are only collected when the slot is not negative.
                if (getDeclaredSlot(owner) >= 0) {
                    matchedValues.append(v1);
                }

                // The test expression is evaluated again for each item.
                condition = owner.right.evaluate(context, false);
                boolean v = condition.effectiveBoolean();

                // "some" returns true at the first true result, and "every" returns false at the
                // first false one.
                if (v == isSomeQuantifier(owner)) {
                    return BooleanValue.valueOf(isSomeQuantifier(owner));
                }
            }
            // With empty input, "some" gives false and "every" gives true.
            return BooleanValue.valueOf(!isSomeQuantifier(owner));
        }
    }
}
