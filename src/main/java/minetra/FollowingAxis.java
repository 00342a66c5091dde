package minetra;

/**
 * Following axis: yields, in document order, the nodes after the first operand item, excluding
 * that item's descendants.
 */
public class FollowingAxis extends UnaryExpression
{
	public FollowingAxis(ParseLocation info, ExpressionBase e1)
	{
		super(info, e1);
	}
	
	public SequenceResult evaluate(QueryContext context, boolean ordered)
	{
		return new FollowingAxisResult(context);
	}
	
	public SequenceTypeInfo resultType()
	{
		return new SequenceTypeInfo((short) 350, (short) 1);
	}
	
	private class FollowingAxisResult extends SequenceResult
	{
		private SequenceResult source;
		private XPathValue current;

		public FollowingAxisResult(QueryContext context)
		{
			super(context);
			
			// Only the first operand item is used; advanceToNext then steps past it, so neither it
			// nor its subtree is returned. An attribute comes before its element's children, so
			// they follow it and the walk starts at the first of them.
			source = operand.evaluate(context, true);
			current = source.getValue();
			XPathValue owner = current != null && current.getNodeType() == 2 ? current.getParentNodeImpl() : null;
			if (owner != null && owner.getFirstChild() != null)
				current = owner.getFirstChild();
			else
				advanceToNext();
		}
		
	    /**
	     * Moves to the next sibling, climbing through ancestors until one has a next sibling.
	     * current becomes null once the climb passes the top.
	     */
	    private void advanceToNext()
		{
	        while (current != null)
			{
				// A document is the top of its tree: its siblings in a library are not followers.
				XPathValue next = current.getNodeType() == 9 ? null : current.getNextSiblingImpl();
	            if (next != null)
				{
	                current = next;
					return;
	            }
				
	    		current = current.getParentNodeImpl();
	        }
	    }
		
		public XPathValue nextValue()
		{
			XPathValue retval = current;
			if(retval == null) return null;
			
	        // Descends into the first child before moving on, which keeps document order.
	        XPathValue next = current.getFirstChild();
			if(next == null)
				advanceToNext();
			else
				current = next;
	
			return retval;
		}
		
		public int getFlags()
		{
			return 3;
		}
	}	
	
}
