package minetra;

/**
 * A predicate with positional index constrant requires additional functionality 
 * provided by this iterator. 
 */
public class PositionalPredicateIterator extends NodeIteratorBase {
    private  NodeQueryBase predicate;
	private  NodeIteratorBase nodes;
	private  transient XPathQuery owner;

	/**
	 * Sets that report not cacheable are wrapped in NodeSet. firstMatch resets this
	 * set and lastPosition clones it, so it may be walked more than once.
	 */
	public PositionalPredicateIterator(
		NodeQueryBase predicate,
		NodeIteratorBase nodes,
        XPathQuery owner) throws XPathException {
            
		this.predicate = predicate;
        this.owner = owner;
        if ( !nodes.isCacheable() ) {
            this.nodes = new NodeSet(nodes, owner); 
        }
        else {
            this.nodes = nodes;
        }
    }

    //default iterator methods

	public MinetraNode	firstNode() throws XPathException {
        return firstMatch();
    }
		
    /**
     * The predicate number is cut to an int by the cast: 2.7 gives 2 and NaN gives 0. At most one
     * node is returned, the one at which the inner count equals that number.
     */
    public MinetraNode firstMatch() throws XPathException {
		predicate.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
			
        XPathObject result =  predicate.evaluate();
		int constant = (int)result.toNumber();
		
		count = 0;
		nodes.reset(xpathContext, contextNode, position, nodeSet, rootNode);
		currentNode = nodes.firstMatch();
		
		while(currentNode != null){
			if( nodes.getCount()==constant ){
				count++;
				return currentNode;
			}
			currentNode = nodes.nextNode();
		}
		return currentNode;
	}
		
	/**
	 * Only the single positional match is ever produced, so there is never a next node.
	 */
	public MinetraNode nextNode() throws XPathException {
		//absolute focus for predicates, do not implement
        currentNode = null;
        return null;
	}

	/**
	 * The result is 0 or 1. A clone is walked, so the live iterator's position is not disturbed.
	 */
	public int lastPosition() throws XPathException {
		if (cachedIndex != -1) {
			return cachedIndex;
		}
		
		predicate.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
        XPathObject result = predicate.evaluate();
		int constant = (int)result.toNumber();

		NodeIteratorBase nodeSetCopy = nodes.cloneIterator();
		nodeSetCopy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
		
		cachedIndex = 0;
		MinetraNode cNode = nodeSetCopy.firstMatch();
		while(cNode != null){
			if( nodeSetCopy.getCount()==constant ){
				++cachedIndex;
				return cachedIndex;
			}
			cNode = nodeSetCopy.nextNode();
		}
        return cachedIndex;
	}

	public  NodeIteratorBase cloneIterator() throws XPathException {
		return new PositionalPredicateIterator(predicate, nodes.cloneIterator(), owner);
	}
	
}
