/*
 * Prepares a tree of XPathStep nodes for evaluation. The constructor numbers the steps that carry
 * a filter, assigns matcher indices to name tests and collects those names into an array. It also
 * records whether the left chain uses only one axis kind and whether blobs are requested. evaluate
 * then hands the step count and the name array to a new PathIterator.
 */
package minetra;

/**
 * Basic path expression over a tree of XPathStep nodes.
 */
public final class PathExpression extends ExpressionBase {
    public PathExpression(ParseLocation setting, XPathStep rule) {
        super(setting);
        this.root = rule;
        // Numbers the filtered steps in pre-order and sets flagged for any negated step. For
        // example, a filtered root, an unfiltered left child and a filtered right child get slots
        // 0 and 1, so stepCount is 2.
        stepCount = assignIndices(rule, 0);

        // first pass only counts the qnames
        int numQName = assignQNames(rule, 0);
        // Both assignQNames passes walk the tree in the same pre-order, so the matcherIndex
        // written in the first pass points at the array slot filled in the second.
        qnames = new ExpandedName[numQName];

        // second pass fills in the qnames array
        assignQNames(rule, 0);

        // calculate if we only move over the child axes.
        boolean children = true;
        // Only the left chain below the root is checked, so the root's own axis and any right
        // branches do not affect childrenOnly.
        for (XPathStep an = root.left; an != null; an = an.left)
            if (an.axis != 1)
                children = false;

        // check whether blobs should be returned
        String retBlobs = getSetting().findValue(5);
        usesBlobs = (retBlobs == null ? false : SchemaValues.toBoolean(retBlobs));

        childrenOnly = children;
    }

    public XPathStep getRoot() {
        return root;
    }

    public boolean isChildrenOnly() {
        return childrenOnly;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isUsingBlobs() {
        return usesBlobs;
    }

    private boolean isSimpleNode(XPathStep node) {
        // Steps on axis 4 count as simple only when both position and size are unset at -1.
        if (node.axis == 4)
            return node.position == -1 && node.size == -1;
        return true;
    }

    private int assignIndices(XPathStep node, int count) {
        if (node.negated)
            flagged = true;
        if (node.filter != null) {
            node.sourceIndex = count++;
            node.wrapped = isSimpleNode(node);
        }
        if (node.left != null)
            count = assignIndices(node.left, count);
        if (node.right != null)
            count = assignIndices(node.right, count);
        return count;
    }

    private int assignQNames(XPathStep node, int count) {
        if (node == null)
            return count;
        boolean hasQName;
        switch (node.axis) {
        case 1:
        case 2:
        case 3:
            hasQName = node.nodeTestType == 0;
            break;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
            hasQName = node.nodeTestType == 7;
            break;
        default:
            hasQName = false;
        }
        if (hasQName) {
            // qnames is still null during the counting pass, so only the indices advance then.
            if (qnames != null)
                qnames[count] = node.nameTest;
            node.matcherIndex = count++;
        }
        count = assignQNames(node.left, count);
        count = assignQNames(node.right, count);
        return count;
    }

    /*
     * Evaluate this subquery to find the corresponding NodeIterator
     */
    @Override
    public SequenceResult evaluate(QueryContext context, boolean order) {
        return new PathIterator(context, order, this, stepCount, qnames);
    }

    @Override
    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }

    private boolean flagged;
    private final boolean childrenOnly;
    private final boolean usesBlobs;

    // number of filter slots required for the operation
    private final int stepCount;

    // contains the qualified names to match on
    private final ExpandedName[] qnames;
    private final XPathStep root;
}
