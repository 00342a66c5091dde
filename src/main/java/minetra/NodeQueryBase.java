package minetra;

/** An abstract query container, for queries that operate on a
 *  location in the data hierarchy. Each query may carry a list of names.
 */
public abstract class NodeQueryBase extends ComparisonOperators {
    /** Evaluate this query in its current context, and return the computed result. */
    public abstract XPathObject evaluate() throws XPathException;

     
    /**
     * Transient, so the evaluation context is never serialized with the query; these stay null
     * until setContext is called.
     */
    public transient MinetraNode currentNode;
    public transient int position;
    public transient NodeIteratorBase nodeSet;
    public transient MinetraNode rootNode;
    public transient NodeAccessor context;

    public short type;
    public SequenceList names = null;
    
    public SequenceList getNames() {
		return names;
    }

    public void setNames(SequenceList list) {
		names = list;
    }
    	        
    public void setType(short t) {
		type = t;
    }
    
    public short getType() {
		return type;
    }
    
    /**
     * Must be called before evaluate(), which reads these fields.
     */
    public void setContext(NodeAccessor accessor, MinetraNode node, int pos, NodeIteratorBase nodes, MinetraNode root) {
		currentNode = node;
		position = pos;
		nodeSet = nodes;
		rootNode = root;
		context = accessor;
    }
    
    public NodeQueryBase() throws XPathException {
    }

    /**
     * The string value of the context node: XPath string() without an argument.
     */
    public String defaultStringValue() throws XPathException {
        return currentNode == null ? "" : ((XPathValue) currentNode).asString();
    }

    /**
     * A null rootNode throws NullPointerException here, and a root that is not a DomNode throws
     * ClassCastException.
     */
    public AbstractSession getDocument() {
    	return ((DomNode) rootNode).getSession();
    }    
}
