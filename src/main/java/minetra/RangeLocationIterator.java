package minetra;

public class RangeLocationIterator extends NodeIteratorBase {

	/* The expression which should return a nodeset of ranges. */
	private NodeQueryBase expression;

	/* Context for evaluating the location path. */
	private transient XPathQuery context;

	/* Iterator that gives us the nodeset of ranges. */
	private transient NodeIteratorBase iterator;
	
	/* Standard constructor. */
	public RangeLocationIterator(NodeQueryBase arg, XPathQuery queryContext) throws XPathException {
		// Marked not cacheable; every firstMatch re-evaluates the expression against the current
		// context.
		cacheable = false;
		expression = arg;
		context = queryContext;
	}

	/*
	 * Returns the start point that comes first in document order. If the set is empty
	 * the method returns null
	 */
	public MinetraNode firstNode() throws XPathException {
		XPathObject result;
		MinetraNode oldNode = null;
		MinetraNode firstNode;
		NodeIteratorBase locationSet;

		expression.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
		result = expression.evaluate();
		locationSet = result.toSequence();
		locationSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);
		firstNode = locationSet.firstMatch();
		// Scans the whole set to find the earliest point in document order. An empty set gives
		// null.
		while (firstNode != null) {
			// This conversion must match the switches in firstMatch and nextNode. Nodes become a
			// ContainerPoint at offset 0, ranges give their getPosition point, attributes and
			// namespaces raise error 19, and anything else passes through unchanged.
			switch (firstNode.getNodeType()) {
			case 1: // element
			case 3: // text
			case 8: // comment
			case 9: // document
			case 7: // processing instruction
				firstNode = new ContainerPoint((DomNode) firstNode, 0);
				break;
			case 2: // attribute
			case 202: // namespace
				throw new XPathException(19,
								"START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302: // range
				firstNode = ((Range) firstNode).getPosition();
				break;
			default:
				// no conversion needed
				break;
			}
			// The candidate replaces the kept point whenever documentOrder ranks it first (-1).
			if (DocumentOrderComparator.documentOrder(firstNode, oldNode) == -1) {
				oldNode = firstNode;
			}
			firstNode = locationSet.nextNode();
		}

		return oldNode;
	}

	/* Returns the first node in the set it represents. */
	public MinetraNode firstMatch() throws XPathException {
		XPathObject result;

		count = 0;
		expression.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
		result = expression.evaluate();
		// The iterator is kept for nextNode, so firstMatch must run before nextNode.
		iterator = result.toSequence();
		iterator.reset(xpathContext, contextNode, position, nodeSet, rootNode);
		currentNode = iterator.firstMatch();

		if (currentNode != null) {
			switch (currentNode.getNodeType()) {
			case 1: // element
			case 3: // text
			case 7: // processing instruction
			case 8: // comment
			case 9: // document
				currentNode = new ContainerPoint((DomNode) currentNode, 0);
				break;
			case 2: // attribute
			case 202: // namespace
				throw new XPathException(19,
								"START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302: // range
				currentNode = ((Range) currentNode).getPosition();
				break;
			default:
				// no conversion needed
				break;
			}
			count = 1;
			return currentNode;
		}
		else {
			currentNode = null;
			return null;
		}
	}

	/* Returns the next node in the set it represents, converted to a location. */
	public MinetraNode nextNode() throws XPathException {
		currentNode = iterator.nextNode();

		if (currentNode != null) {
			switch (currentNode.getNodeType()) {
			case 1: // element
			case 3: // text
			case 7: // processing instruction
			case 8: // comment
			case 9: // document
				currentNode = new ContainerPoint((DomNode) currentNode, 0);
				break;
			case 2: // attribute
			case 202: // namespace
				throw new XPathException(19,
								"START POINT OF WRONG LOCATION TYPE REQUESTED");
			case 302: // range
				currentNode = ((Range) currentNode).getPosition();
				break;
			default:
				// no conversion needed
				break;
			}
			count++;
			return currentNode;
		}
		else {
			currentNode = null;
			return null;
		}
	}

	/* Computes the last position in the set. */
	public int lastPosition() throws XPathException {
		if (cachedIndex != -1) {
			return cachedIndex;
		}
		// Counted on a fresh clone so this iterator's current position and count are not
		// disturbed; the result is cached, and -1 means not yet computed.
		RangeLocationIterator copy = (RangeLocationIterator) cloneIterator();
		copy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
		NodeSet orderedUniqueNodeSet = new NodeSet(copy, context);
		orderedUniqueNodeSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);
		cachedIndex = orderedUniqueNodeSet.lastPosition();
		return cachedIndex;
	}

	/* Clone the pattern by constructing a new one. */
	public NodeIteratorBase cloneIterator() throws XPathException {
		// The clone shares the expression and query context but starts with no iteration state.
		return new RangeLocationIterator( expression, context);
	}
}
