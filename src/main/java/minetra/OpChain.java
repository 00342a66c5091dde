/*
 * Evaluates an alternating operand/operator list from left to right, folding the results: for a
 * op1 b op2 c it returns op2 applied to op1(a, b) and c. Each operand receives this expression's
 * current context before it is evaluated.
 */
package minetra;

/**
 * Expression for a chain of operands joined by binary operators
 */

public class OpChain extends NodeQueryBase {

    private SequenceList ops;
    private ObjectSequenceIterator opIterator;

    /**
     * Expression for operator chain
     *
     * @param operands operands alternating with operators
     */
    public OpChain(SequenceList operands) throws XPathException {

        ops = operands;
        opIterator = ops.toSequence();
    }


    public XPathObject evaluate() throws XPathException {
        // The shared iterator is rewound so that repeated evaluations start from the first
        // operand.
        opIterator.reset();

        if (ops.size() == 0)
            return null;

        NodeQueryBase next = (NodeQueryBase) opIterator.nextItem();

        next.setContext(context, currentNode, position, nodeSet, rootNode);
        XPathObject oldResult, nextResult = next.evaluate();

        // A single operand returns its own result with no operator applied.
        if (!opIterator.hasMoreItems())
            return nextResult;

        BinaryOperator nextOp;

        while (opIterator.hasMoreItems()) {
            nextOp = (BinaryOperator) opIterator.nextItem();

            oldResult = nextResult;

            next = (NodeQueryBase) opIterator.nextItem();
            next.setContext(context, currentNode, position, nodeSet, rootNode);
            nextResult = next.evaluate();

            nextResult = nextOp.combine(oldResult, nextResult);



        }
        return nextResult;
    }


}
