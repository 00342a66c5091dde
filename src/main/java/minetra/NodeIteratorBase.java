package minetra;

/**
 * Base for XPath node iterators. Per-evaluation state is transient and is cleared by reset.
 */
public abstract class NodeIteratorBase extends NodeSetBase {
    
    public transient MinetraNode contextNode = null;
    
    public transient NodeIteratorBase nodeSet = null;
    
    public transient int position = -1;
    
    public transient MinetraNode currentNode = null;

    public transient int count = 0;

    /** Cached result of lastPosition(), -1 if not yet computed */
    public transient int cachedIndex = -1;

    /**
     * An empty string doubles as "not yet computed".
     */
    public transient String stringValue = "";

    public transient boolean evaluated = false;

    public transient boolean hasNodes = false;

    public transient MinetraNode rootNode = null;

    public transient NodeAccessor xpathContext = null;

    public boolean cacheable = true;

    /** Returns the first matching <code>StoredNode</code> and resets the iterator position.
     * There is no current node position before a <code>firstNode</code> is called.
     * @return  A <code>StoredNode</code> that is a structural node.
     */
    public abstract MinetraNode firstNode() throws XPathException;

    /**
     *  Returns the first matching <code>StoredNode</code> but does not reset the current position.
     * 
     *  INTERNAL USE ONLY
     */
    public abstract MinetraNode firstMatch() throws XPathException;

    /** Returns the next matching <code>StoredNode</code> and advances the iterator position.
     * There is no current node position before a <code>nextNode</code> is called.
     * @return  A <code>StoredNode</code> that is a structural node.
     */
    public abstract MinetraNode nextNode() throws XPathException;

    /** Last position is position count of last node within node set. 
     */
    public abstract int lastPosition() throws XPathException;

    /** The number of nodes that will be walked is the same as the number that would be walked
     * at building time, but all runtime specific state is reset.
     * WARNING: This is a complete clone of the iterator and has no positional relation to the original iterator.
     * @return  A <code>NodeIteratorBase</code> object.
     */
    public abstract NodeIteratorBase cloneIterator() throws XPathException;

    /**
     *  This is used to reset an existing NodeIterator
     *  so you don't have to make a clone Iterator.
     * 
     *  INTERNAL USE ONLY
     */
    public void reset(
        NodeAccessor context,
        MinetraNode theNode,
        int position,
        NodeIteratorBase nodeset,
        MinetraNode rootNode)
        throws XPathException {
        // Cached results are dropped so a reused iterator does not report the count, string or
        // emptiness of the previous context. hasNodes is left alone but is not read while
        // evaluated is false.
        this.currentNode = null;
        this.count = 0;
        this.cachedIndex = -1;
        this.stringValue = "";
        this.evaluated = false;
        this.contextNode = theNode;
        this.position = position;
        this.nodeSet = nodeset;
        this.rootNode = rootNode;
        this.xpathContext = context;
    }

    /** Returns the current count of matching nodes that have been processed by the iterator.
     * There is no value before the iterator has been processed.
     * @return  An integer that is a count of the nodes processed in the iterator.
     */
    public int getCount() throws XPathException {
        return count;
    };

    /** Returns the string value of the first node in the <code>NodeIterator</code>.
     * If there are no matching nodes, a zero length string is returned.
     * @return  A <code>string</code> that is the value of the set of nodes.
     */
    public String getStringValue() throws XPathException {

        // Because empty also means uncomputed, a first node whose string value is empty is
        // recomputed on every call. Calling firstNode also resets the position.
        if (stringValue == null || "".equals(stringValue)) {
            MinetraNode first = firstNode();
            if (first != null) {
                stringValue = ((XPathValue) first).asString();
            } else {
                stringValue = "";
            }
            return stringValue;
        } else {
            return stringValue;
        }
    }

    /** Tests whether the node set is not empty.
     * @return  a <code>boolean</code>, <code>true</code> indicating that the node set is not empty.
     */
    public boolean hasFirst() throws XPathException {

        // Uses firstMatch so the position is left unchanged. The answer is kept until reset.
        if (evaluated) {
            return hasNodes;
        } else {
            MinetraNode n = firstMatch();
            if (n != null) {
                evaluated = true;
                hasNodes = true;
                return true;
            } else {
                evaluated = true;
                hasNodes = false;
                return false;
            }
        }
    };

    /**
     * Should the result of this iterator be cached?
     * 
     */
     public boolean isCacheable() {
         return cacheable;
     }

}
