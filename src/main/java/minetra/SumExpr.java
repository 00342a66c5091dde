package minetra;

/**
 * Class for the SUM() function
 */
public class SumExpr extends NodeQueryBase
{
	private NodeQueryBase argument;

	public SumExpr(NodeQueryBase arg1) throws XPathException
	{
		argument = arg1;
	}

	public XPathObject evaluate() throws XPathException
	{
		double sum = 0.0;

		argument.setContext(context, currentNode, position,
				nodeSet, rootNode);
		
		XPathObject result = argument.evaluate();

		// A path of several steps may reach a node more than once: the set counts it once.
		NodeIteratorBase nodeSet = new NodeSet(result.toSequence(), null);

		MinetraNode node = nodeSet.firstMatch();

		while (node != null)
		{
			sum += nodeToNumber(node);
			node = nodeSet.nextNode();
		}

		return new NumberValue(sum);
	}
}
