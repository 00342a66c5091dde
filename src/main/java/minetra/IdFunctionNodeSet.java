package minetra;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Node set for the id() function: the argument is evaluated, split into
 * tokens and the nodes with those ids are returned in document order.
 */
public class IdFunctionNodeSet extends NodeIteratorBase
{

	private NodeQueryBase expression;
	private XPathObject argumentValue;
    private transient Iterator iterator;

	public IdFunctionNodeSet(NodeQueryBase expression)
		throws XPathException
	{
		this.expression = expression;
	}

	public void reset(NodeAccessor context,MinetraNode aNode,int aPosition,NodeIteratorBase aNodeSet, MinetraNode aRoot)
		throws XPathException
	{
		super.reset(context,aNode,aPosition,aNodeSet,aRoot);
		expression.setContext(context, contextNode, position, nodeSet, rootNode);
		// The argument is evaluated once per reset and reused by every later evaluation of the
		// ids.
		argumentValue = expression.evaluate();
	}

	private String getArgumentString()
		throws XPathException
	{
		String s = "";

		// For a node sequence, each node's getXPathStringValue is joined with a space, so each
		// value keeps its own tokens.
		if (argumentValue.getType() == 1)
		{
			NodeIteratorBase nodeSet = argumentValue.toSequence();
			for(MinetraNode n = nodeSet.firstMatch(); n != null; n = nodeSet.nextNode())
			{
				s += n.getXPathStringValue() + " ";
			}
		}
		else
		{
			s = argumentValue.toStringValue();
		}
		return s;
	}

    /**
     * Get the document of the given node - may be the node itself if it is a document already...
     * @param absoluteRoot 
     * @return the owner document, or the node itself if it is a document.
     */
    private static final AbstractNodeDocument toDocument(MinetraNode absoluteRoot)
    {
        return absoluteRoot instanceof AbstractNodeDocument ? 
                (AbstractNodeDocument) absoluteRoot : 
                    (AbstractNodeDocument) absoluteRoot.getOwnerDocument();
    }
	
    /**
     * Adds the nodes with the given id that lie within the root to the result,
     * keeping the result in document order.
     * @param absoluteRoot the root to search below
     * @param id1
     * @param result
     */
    public static final void collectById(MinetraNode absoluteRoot,String id1,
            LinkedList result) {
        AbstractNodeDocument context = toDocument(absoluteRoot);
        IndexedTreeWalker walker = new IndexedTreeWalker(context, id1, 3);
        DomNode currentNode = null;
        while ((currentNode = (DomNode) walker.nextNode()) != null) {
            // When the root lies below document level, matches outside its subtree are skipped.
            if (context != absoluteRoot && !XPathUtil.isWithinRoot((DomNode) absoluteRoot,currentNode)) {
                continue;
            }
            Comparator comparator = DocumentOrderComparator.getInstance();
            // A node is appended when it follows the last result in document order, otherwise
            // inserted in place. The list therefore stays in document order across tokens.
            if (result.size() != 0 && comparator.compare(currentNode,result.getLast()) != 1) {
                SortedNodeMerger.insertSorted(currentNode, result.listIterator(), DocumentOrderComparator.getInstance());
            } else {
                result.add(currentNode);
            }
        }
    }
	private List evaluateIds()
		throws XPathException
	{
		String arg = getArgumentString();
        LinkedList result = new LinkedList();
        // Tokens are split on whitespace, and each token starts its own walk over the document.
        for (StringTokenizer tokenizer = new StringTokenizer(arg); tokenizer.hasMoreTokens(); ) {
            collectById(rootNode,tokenizer.nextToken(),result);
        }
        return result;
	}

	public MinetraNode firstNode()
		throws XPathException
	{
	    // Evaluates afresh and leaves iterator and count untouched.
	    List results = evaluateIds(); 
	    return (MinetraNode) (results.size() > 0 ? results.get(0) : null);
	}

    /**
     * Requires firstMatch() first, since iterator is unset until then.
     */
    public MinetraNode nextMatch() {
        if (iterator.hasNext()) {
            count++;
            return (MinetraNode) iterator.next();
        } else {
            return null;
        }
    }
    
    public MinetraNode firstMatch() throws XPathException
    {
        count = 0;
        iterator = evaluateIds().iterator();
        return nextMatch();
    }

    public MinetraNode nextNode() throws XPathException
    {
        return nextMatch();
    }

	public int lastPosition()
		throws XPathException
	{
		// The size is computed once and then served from cachedIndex while it is not -1.
		if (cachedIndex == -1)
		{
			cachedIndex = evaluateIds().size();
		}
		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator()
		throws XPathException
	{
		// Only the expression is carried over, so the clone must be reset before use.
		return new IdFunctionNodeSet(expression);
	}

}
