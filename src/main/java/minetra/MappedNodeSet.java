/*
 * Chains two node iterators: each node produced by base becomes the context for step, and the
 * step's matches come out one after another as a single sequence. firstMatch and nextNode advance
 * base and step together, and count records how many nodes have been produced so far. lastPosition
 * counts on a clone. The constructor derives cacheable from base and from the kind of step, and
 * that flag decides how lastPosition counts.
 */
package minetra;

public class MappedNodeSet extends NodeIteratorBase {
    private NodeIteratorBase base;
    private NodeIteratorBase step;
    /**
     * Read only when lastPosition builds a NodeSet and when cloning; being transient, it is left
     * out of Java serialization.
     */
    private transient XPathQuery owner;

    public MappedNodeSet(NodeIteratorBase base, NodeIteratorBase step, XPathQuery owner) throws XPathException {
        this.base = base;
        this.step = step;
        this.owner = owner;
        // cacheable stays false unless base is cacheable and step is either a NestedLocationPath
        // reporting isChildrenOnly or one of the listed iterator classes.
        boolean justChildren = false;
        if (step instanceof NestedLocationPath) {
            NestedLocationPath nested = (NestedLocationPath)step;
            justChildren = nested.isChildrenOnly();
        } else if (step instanceof NamedNodeIterator || step instanceof ChildPrefixWildcardIterator || step instanceof ChildAxis || step instanceof ProcessingInstructionNodeSet || step instanceof ChildTypeIterator || step instanceof ElementChildAxis || step instanceof AttributeNameIterator || step instanceof AttributePrefixWildcardIterator || step instanceof AttributeAnyNodeIterator || step instanceof ValueCursor || step instanceof AttributeIterator || step instanceof AttributeWildcardIterator) {
            justChildren = true;
        }

        this.cacheable = base.isCacheable() && justChildren;
    }

    public MinetraNode firstNode() throws XPathException {
        MinetraNode oldNode = null;
        // Visits every base node, takes each step's firstNode, and keeps cNode whenever
        // documentOrder(oldNode, cNode) returns 1. oldNode starts as null, so the result follows
        // that comparator's convention.
        this.base.reset(this.xpathContext, this.contextNode, this.position, this.nodeSet, this.rootNode);

        for(MinetraNode currentFilterNode = this.base.firstMatch(); currentFilterNode != null; currentFilterNode = this.base.nextNode()) {
            // step is reset with the base node as context, base's running count as position and
            // base itself as the node set.
            this.step.reset(this.xpathContext, currentFilterNode, this.base.getCount(), this.base, this.rootNode);
            MinetraNode cNode = this.step.firstNode();
            if (DocumentOrderComparator.documentOrder(oldNode, cNode) == 1) {
                oldNode = cNode;
            }
        }

        return oldNode;
    }

    public MinetraNode firstMatch() throws XPathException {
        this.count = 0;
        this.base.reset(this.xpathContext, this.contextNode, this.position, this.nodeSet, this.rootNode);

        MinetraNode currentFilterNode;
        for(currentFilterNode = this.base.firstMatch(); currentFilterNode != null; currentFilterNode = this.base.nextNode()) {
            this.step.reset(this.xpathContext, currentFilterNode, this.base.getCount(), this.base, this.rootNode);
            this.currentNode = this.step.firstMatch();
            if (this.currentNode != null) {
                ++this.count;
                break;
            }
        }

        // If base is empty, the loop body never runs and currentNode would keep a value from an
        // earlier pass; this clears it.
        if (currentFilterNode == null) {
            this.currentNode = null;
        }

        return this.currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        // Continues the current step first, and advances base only when that step is exhausted,
        // skipping base nodes whose step finds nothing. It relies on firstMatch having set up step
        // since the last reset.
        this.currentNode = this.step.nextNode();
        if (this.currentNode != null) {
            ++this.count;
            return this.currentNode;
        } else {
            for(MinetraNode currentFilterNode = this.base.nextNode(); currentFilterNode != null; currentFilterNode = this.base.nextNode()) {
                this.step.reset(this.xpathContext, currentFilterNode, this.base.getCount(), this.base, this.rootNode);
                this.currentNode = this.step.firstMatch();
                if (this.currentNode != null) {
                    ++this.count;
                    break;
                }
            }

            return this.currentNode;
        }
    }

    public int lastPosition() throws XPathException {
        // A cachedIndex of -1 means the total has not been counted yet. Counting runs on a reset
        // clone, so this iterator's own position is left alone.
        if (this.cachedIndex != -1) {
            return this.cachedIndex;
        } else {
            this.cachedIndex = 0;
            MappedNodeSet mCopy = (MappedNodeSet)this.cloneIterator();
            mCopy.reset(this.xpathContext, this.contextNode, this.position, this.nodeSet, this.rootNode);

            MinetraNode cNode;
            if (!this.cacheable) {
                // Results may repeat or be out of order, so count them through an ordered, duplicate-free set.
                NodeSet orderedUniqueNodeSet = new NodeSet(mCopy, this.owner);
                orderedUniqueNodeSet.reset(this.xpathContext, this.contextNode, this.position, this.nodeSet, this.rootNode);
                this.cachedIndex = orderedUniqueNodeSet.lastPosition();
            } else {
                for(cNode = mCopy.firstMatch(); cNode != null; cNode = mCopy.nextNode()) {
                    ++this.cachedIndex;
                }
            }

            return this.cachedIndex;
        }
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // Clones base and step and keeps owner; the clone must be reset before use, as
        // lastPosition does.
        return new MappedNodeSet(this.base.cloneIterator(), this.step.cloneIterator(), this.owner);
    }
}
