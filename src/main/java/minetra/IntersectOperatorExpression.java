/*
 * Computes the intersection of two sequences: both operands are evaluated with ordered false when
 * the result is built, one of them is drained into a hash set, and the other drives iteration,
 * yielding only values found in the set. NodeSetResultIterator wraps the result and receives the
 * ordered flag.
 */
package minetra;

import java.util.HashSet;

/**
 * Intersect expression that collects the values of one operand in a set and
 * filters the values of the other operand against it.
 */
public class IntersectOperatorExpression extends BinaryExpr
{
    public IntersectOperatorExpression(ParseLocation info, ExpressionBase e1, ExpressionBase e2)
    {
	super(info, e1, e2);
    }

    @Override
    public SequenceResult evaluate(QueryContext context, boolean ordered)
    {
	return new NodeSetResultIterator(context, ordered, new IntersectResult(context, left, right));
    }

    @Override
    public SequenceTypeInfo resultType()
    {
	SequenceTypeInfo t = left.resultType();
	t.checkCompatible(right.resultType().getSchemaType());
	t.setCardinality((short) 1);
	return t;
    }

    public static class IntersectResult extends SequenceResult
    {
        private SequenceResult leftResult;

        private SequenceResult rightResult;

        private SequenceResult driver;

        private HashSet<XPathValue> keys;

        private ExpressionBase leftExpr;

        private ExpressionBase rightExpr;

        public IntersectResult(QueryContext context, ExpressionBase e1, ExpressionBase e2)
        {
	    super(context);

	    leftExpr = e1;
	    rightExpr = e2;
	    leftResult = leftExpr.evaluate(context, false);
	    rightResult = rightExpr.evaluate(context, false);

	    final int properties1 = leftResult.getFlags();
	    final int properties2 = rightResult.getFlags();

	    final SequenceResult keeper;

	    // smallerIsKeeper picks the driving side; the other becomes the keeper whose values fill
	    // keys.
	    if (smallerIsKeeper(properties1, properties2))
	    {
	        driver = leftResult;
	        keeper = rightResult;
	    }
	    else
	    {
	        driver = rightResult;
	        keeper = leftResult;
	    }

	    if (keys == null)
	        keys = new HashSet<XPathValue>();
	    keys.clear();

	    XPathValue value;
	    // The keeper is read to its end here, so all its values are held before the first
	    // nextValue call.
	    while ((value = keeper.nextValue()) != null)
	        keys.add(value);
	}

        /**
         * @return true, if the first set of flags should drive the iteration
         *         and the second operand is collected into the set
         */
        private boolean smallerIsKeeper(int p1, int p2)
        {
	    // Example: p1 = 3, p2 = 1 gives p2 & ~p1 == 0, so the left side, whose flags include all
	    // of the right's, drives.
	    if (p1 == p2)
	        return true;

	    if ((p2 & ~p1) == 0)
	        return true;

	    if ((p1 & ~p2) == 0)
	        return false;

	    // different ordering properties
	    boolean order1 = (p1 & 2) != 0;
	    // Reached only when neither flag set contains the other: bit 2 is compared first, then bit
	    // 1, then bit 4, and the side holding the bit drives; with p1 = 2, p2 = 1 the left drives.
	    boolean order2 = (p2 & 2) != 0;
	    if (order1 != order2)
	        return order1;

	    // different duplicate property
	    boolean unique1 = (p1 & 1) != 0;
	    boolean unique2 = (p2 & 1) != 0;
	    if (unique1 != unique2)
	        return unique1;

	    // different same-level property
	    boolean samelevel1 = (p1 & 4) != 0;
	    boolean samelevel2 = (p2 & 4) != 0;
	    if (samelevel1 != samelevel2)
	        return samelevel1;

	    return true;

	}

        public XPathValue nextValue()
        {
	    XPathValue value;

	    while ((value = driver.nextValue()) != null)
	    {
	        if (keys.contains(value))
		    return value;
	    }
	    // Once the driver returns null the set is emptied and the null is passed on as end of
	    // sequence.
	    keys.clear();
	    return value;
	}

        public int getFlags()
        {
	    // Flags follow the driver, since results come out in its order.
	    return driver.getFlags();
	}
    }
}
