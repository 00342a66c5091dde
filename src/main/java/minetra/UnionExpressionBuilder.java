package minetra;

/**
 * Expression to build (collecting) a Sequence
 */
public class UnionExpressionBuilder extends NodeQueryBase {
    private SequenceList source;

    /**
     * Transient, so it is not carried through serialization.
     */
    private transient XPathQuery owner;

    /**
     * Constructor
     *
     * @param   operands        source sequence for this builder
     * @param   owner           owner of resulting Sequence
     *
     * @exception XPathException
     */
    public UnionExpressionBuilder(SequenceList operands, XPathQuery owner) throws XPathException {
        source = operands;
        this.owner = owner;
    }

    /**
     * Evaluates the union of the source sequences.
     *
     * @return a node set value over the union of the source sequences
     */
    public XPathObject evaluate() throws XPathException {
        // A new UnionPath is built and initialized with the current context on every call, so
        // evaluations share no iteration state.
        final UnionPath union = new UnionPath(source, owner);
        union.reset(context, currentNode, position, nodeSet, rootNode);
        return new NodeSetValue(union);
    }
}
