/*
 * Evaluates a binary node comparison. evaluate returns a single-item result whose getValue
 * evaluates the left operand, then the right operand, each as a singleton, and turns them into a
 * BooleanValue. The operator code given at construction picks identity equality or inequality, or
 * document order before or after, in compare. An empty operand gives null, and a non-node operand
 * raises a value error that names the line.
 */
package minetra;

import com.minetra.error.MinetraException;

/**
 * Compares two nodes by identity or by document order.
 */
public class NodeComparison extends BinaryExpr{
	
				
	private int operator;
	
	public NodeComparison(ParseLocation info, int operator, ExpressionBase e1, ExpressionBase e2){
		super(info,e1,e2);
		this.operator = operator;
	}
	
	
	public SequenceResult evaluate(QueryContext context, boolean singleton){			
		return new NodeCompResult (context);	
	}
		

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 301, (short) 0);
	}
	
	
	
	private class NodeCompResult extends SingleItemResult {
				
		public final NodeComparison owner = NodeComparison.this;
		
		private SequenceResult leftIter, rightIter;
		
		
		public NodeCompResult(QueryContext context){
			super(context);
		}
		
		
		private boolean compare(XPathValue v1, XPathValue v2){
			// 0 and 1 compare identity, 2 and 3 compare document order
			switch(getOperator(owner)){
				case 0: return (v1.equals(v2));
				case 1: return (!v1.equals(v2));
			}
			// Only operator codes other than 0 and 1 reach this point. For example, cmp of -1
			// gives true for code 2 and false for code 3.
			int cmp = DocumentOrder.compare(v1,v2);
			switch(getOperator(owner)){
				case 2: return (cmp<0);
				case 3: return (cmp>0);
			}
			throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR); // unrecognized comparison type
		}
		
		
		public XPathValue getValue(){
			leftIter = owner.left.evaluate(context,true);
			XPathValue v1 = leftIter.getValue();
			// Returning here means the right operand is never evaluated when the left one is
			// empty.
			if (v1==null) return null;
			if (!v1.isNode())
				throw new MinetraException(	MinetraException.XQUERY_ERROR_VALUE,
											"line "+owner.getLine()+": simple value \""+v1.asString()+"\" in node comparison"+context.getLocation());
			rightIter = owner.right.evaluate(context,true);
			XPathValue v2 = rightIter.getValue();
			if (v2==null) return null;
			if (!v2.isNode())
				throw new MinetraException(	MinetraException.XQUERY_ERROR_VALUE,
											"line "+owner.getLine()+": simple value \""+v2.asString()+"\" in node comparison"+context.getLocation());
			return BooleanValue.valueOf(compare(v1,v2));
		}
	}


	/**
	 * The inner result class reads the operator through this static accessor, not through the
	 * field.
	 */
	public static int getOperator(NodeComparison node) {
		return node.operator;
	}
	
	
}
