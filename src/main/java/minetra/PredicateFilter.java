/*
 * Applies a predicate expression to a context query's nodes and returns the filtered nodes as a
 * NodeSetValue. The constructor only stores its arguments. All work is done in evaluate, which
 * picks an iterator class from the predicate type and the constant flag.
 */
package minetra;

public class PredicateFilter extends NodeQueryBase {

	private NodeQueryBase contextQuery;
	private NodeQueryBase expression;
	private boolean positional;
	private short predicateType;
	private boolean constant;
	private transient XPathQuery owner;

	public PredicateFilter(NodeQueryBase context, NodeQueryBase nq, boolean positional, short predicateType, boolean constant, XPathQuery owner) throws XPathException {
		super();
		this.contextQuery = context;
		this.expression = nq;
		this.positional = positional;
		this.predicateType = predicateType;
		this.constant = constant;
		this.owner = owner;
	}

	/**
	 * Binds the predicate expression to this filter's context, turns its result into a sequence in
	 * document order, and wraps that sequence in an iterator picked by predicate type and the
	 * constant flag.
	 */
	public XPathObject evaluate() throws XPathException {
		// The predicate is bound to this filter's own context, current node, position and node
		// set, so it is evaluated in the same place as the filter.
		expression.setContext(context, currentNode, position, nodeSet, rootNode);
		XPathObject nodeSetResult = expression.evaluate();
		NodeIteratorBase nodeSet = new NodeSet(nodeSetResult.toSequence(), owner);
		NodeIteratorBase resultNodeSet;
		// The branches are checked in order. Type 4 splits on constant first, then any other
		// constant type goes to ConstantPredicateIterator, so only a non-constant type 5 reaches
		// FilteredNodeIterator. The positional flag is used only in the last branch.
		if (predicateType == 4 && constant) {
			resultNodeSet = new PositionalPredicateIterator(contextQuery, nodeSet, owner);
		} else if (predicateType == 4 && !constant) {
			resultNodeSet = new NumericPredicateNodeSet(contextQuery, nodeSet, owner);
		} else if (predicateType != 4 && constant) {
			resultNodeSet = new ConstantPredicateIterator(contextQuery, nodeSet, constant, owner);
		} else if (predicateType == 5) {
			resultNodeSet = new FilteredNodeIterator(contextQuery, nodeSet, owner);
		} else {
			resultNodeSet = new FilteredNodeSet(contextQuery, nodeSet, positional, owner);
		}
		// The chosen iterator is reset with the same context values before it is wrapped, since
		// none of the constructors receive them.
		resultNodeSet.reset(this.context, this.currentNode, this.position, this.nodeSet, this.rootNode);
		return new NodeSetValue(resultNodeSet);
	}
}
