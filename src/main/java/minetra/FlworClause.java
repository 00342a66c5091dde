/*
 * Evaluates one for or let clause: the left expression supplies the bound value and the right
 * expression is the body. ForResult pulls items from the left one at a time, stores each in a
 * holder registered at varAddr and its 1-based position in one at positionalVarNum, checks the
 * declared type, and evaluates the body again for each item, concatenating the results. LetResult
 * registers a LetBinding built from the left expression and evaluates the body once. Clause type 2
 * is a for clause whose result is wrapped as a node set when its first item is a node.
 */
package minetra;

import com.minetra.error.MinetraException;

public class FlworClause extends BinaryExpr
{
  private int varAddr;
  private int positionalVarNum;  // optional variable which binds the number of the iteration
  private short clauseType;     // 0 = for, 1 = let, 2 = for over nodes
  private final short requiredType;
  private final short occurrence;
  private final ExpandedName qname;

  /**
   * Without a type declaration, requiredType 0 skips the type match in ForResult and occurrence 0
   * skips the empty-sequence check.
   */
  public FlworClause(ParseLocation ctxFunInfo, short type, int varAddr, int positionalVarNum, ExpressionBase expr1, ExpressionBase expr2)
  {
    super(ctxFunInfo, expr1, expr2);
    this.varAddr = varAddr;
    this.positionalVarNum = positionalVarNum;
    this.clauseType = type;
    this.requiredType = 0;
    this.occurrence = 0;
    this.qname = null;
  }
  
  public FlworClause(ParseLocation ctxFunInfo, short type, int varAddr, int positionalVarNum, ExpressionBase expr1, ExpressionBase expr2, 
  				short requiredType, short occurrence, ExpandedName qname)
  {
    super(ctxFunInfo, expr1, expr2);
    this.varAddr = varAddr;
    this.positionalVarNum = positionalVarNum;
    this.clauseType = type;
    this.requiredType = requiredType;
    this.occurrence = occurrence;
    this.qname = qname;
  }

  public SequenceResult evaluate(QueryContext context, boolean ordered)
  {
    // the result iterator depends on the clause type
    switch (clauseType)
    {
      case 0:
        return new ForResult(context, ordered);
      case 1:
        return new LetResult(context, ordered);
      case 2:
      	{
                    // peekItem pulls the first body item into pending, so whichever iterator is
                    // returned still yields it first; an empty result returns res itself.
                    ForResult res = new ForResult(context, ordered);
                    // if the first item is a node, the result is wrapped as a node set:
                    XPathValue firstVal = res.peekItem();
                    if (firstVal != null && firstVal.isNode())
                    {
                      return new NodeSetResultIterator(context, ordered, res);
                    }
                    return res;
      	}
      default:
        // Any clause type other than 0, 1 or 2 is an internal error.
        throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
    }
  }
  
	public SequenceTypeInfo resultType ()
	{
   	// The body's type is widened by what the input expression allows: several items if it allows
   	// several, a single one if it allows one.
   	SequenceTypeInfo type = right.resultType();
   	SequenceTypeInfo inExpType = left.resultType();
   	if (inExpType.allowsMultiple())
   		type.mergeMultiple (true);
   	if (inExpType.allowsSingle())
   		type.mergeSingle (true);
   	
   	return type;
	}
  
  public static int getVarAddr(FlworClause clause)
  {
    return clause.varAddr;
  }
  
  public static int getPositionalVarNum(FlworClause clause)
  {
  	return clause.positionalVarNum;
  }


  public static short getOccurrence(FlworClause clause)
  {
  	return clause.occurrence;
  }

  public static short getRequiredType(FlworClause clause)
  {
  	return clause.requiredType;
  }

  public static ExpandedName getQname(FlworClause clause)
  {
  	return clause.qname;
  }



  private class LetResult extends SequenceResult
  {
      private final SequenceResult inner;
      private LetBinding binding;
      public final FlworClause outer = FlworClause.this;
      
	  public LetResult(QueryContext context, boolean ordered)
	  {
		super(context);
		// binding has no initializer, so this branch runs for every new LetResult and registers a
		// fresh binding in the context each time.
		if (binding == null)
		{  
			binding = new LetBinding(left, context, requiredType, occurrence, qname, FlworClause.this.getLine());
			context.setVariable(varAddr, binding);
		}
		// The body is evaluated only after the binding is registered, so it finds the binding at
		// varAddr.
		binding.invalidate();
		inner = right.evaluate(context, ordered);
	  }
		      
	  @Override
	  public XPathValue nextValue()
	  {
	    return inner.nextValue();
	  }
	    
	  @Override
	  public int getFlags()
	  {
		return inner.getFlags();
	  }
	  
	  public boolean isOrdered()
	  {
	    return inner.isOrdered();
	  }
	        
  }
  
  private class ForResult extends SequenceResult
  {
    private boolean ordered;
		private boolean exhausted;
		private SequenceResult sequenceIter, bodyIter;
		/**
		 * The same holders stay registered in the context and are refilled per item, so the body
		 * always reads the current item and position through them.
		 */
		private ValueHolder varBuffer = new ValueHolder();
		private LongHolder posCounter = new LongHolder();
		private long position;
		private XPathValue pending;
		public final FlworClause outer = FlworClause.this;

		public ForResult(QueryContext context, boolean ordered)
		{
			super(context);
			this.ordered = ordered;
      // bind variable to result:
			context.setVariable(varAddr, varBuffer);
			context.setVariable(positionalVarNum, posCounter);
			// evaluate for-expression:
			if (positionalVarNum >= 0)
        sequenceIter = left.evaluate(context, true);  // we need to know the position
      else
        sequenceIter = left.evaluate(context, ordered);
			// The first item is pulled eagerly; an empty input marks the result exhausted and the
			// body is never evaluated.
			XPathValue item = sequenceIter.nextValue();
			exhausted = (item == null);
			if (exhausted)
			{
				return;
			}
			// The error text treats occurrence 4 as a declared empty sequence, so any item at all
			// fails; checking the first item is enough.
			if (getOccurrence(FlworClause.this) == 4)
      {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + FlworClause.this.getLine() + ": type declaration in for expression required the empty sequence, but found " + item.toString() + "(" + item.getTypeName() + ")");
      }
			if ((getRequiredType(FlworClause.this) != 0) && !InstanceOfExpression.matchesType( item, getQname(FlworClause.this), getRequiredType(FlworClause.this), FlworClause.this.getLine()) )
      {
      	throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + FlworClause.this.getLine() + ": value in for statement does not have the declared type, found a " + item.getTypeName() + " but want " + SimpleValue.typeNameOf( getRequiredType(FlworClause.this)));	      	
      }
			// evaluate body:
			if (getVarAddr(FlworClause.this) >= 0)
        varBuffer.setValue(item);
			// Positions are 1-based; e.g. the third input item is bound with position 3.
			position = 1;
			if (getPositionalVarNum(FlworClause.this) >= 0)
        posCounter.setValue(position);
			bodyIter = right.evaluate(context, ordered);
		}

		@Override
    public XPathValue nextValue()
		{
            // Drains the body for the current item; when it runs dry, the next input item is
            // checked, bound, and the body evaluated again. The loop lets items whose body yields
            // nothing be skipped: for input (a, b, c) with an empty body for b, c's values follow
            // a's directly.
            if (exhausted)
            {
              return null;
      			}
      			
      			// A value stored by peekItem is handed out before any new one is pulled.
      			if (pending != null)
      			{
      				XPathValue pendingValue = pending;
      				pending = null;
      				return pendingValue;
      			}
      			
      			while (true)
      			{
              XPathValue bodyValue = bodyIter.nextValue();
              if (bodyValue != null)
				{
                return bodyValue;
              }

			  XPathValue item = sequenceIter.nextValue();
			  if (item == null)
				{
                exhausted = true;
                return null;
              }
	          if ((getRequiredType(outer) != 0) && !InstanceOfExpression.matchesType( item, getQname(outer), getRequiredType(outer), outer.getLine()) )
      	      {
              	 throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + outer.getLine() + ": value in for statement does not have the declared type, found a " + item.getTypeName() + " but want " + SimpleValue.typeNameOf( getRequiredType(outer)));	      	
              }
			  if (getVarAddr(outer) >= 0)
				  varBuffer.setValue(item);
              position++;
			  if (getPositionalVarNum(outer) >= 0)
				  posCounter.setValue(position);
			  bodyIter = outer.right.evaluate(context, ordered);
      		}
		}

        public XPathValue peekItem()
		{
            if (pending == null)
			{
                // A null peek also marks the iterator exhausted, so later nextValue calls return
                // null at once.
                pending = nextValue();
                exhausted = (pending == null);
            }
            return pending;
        }

        @Override
        public int getFlags()
		{
  			// Exhaustion is the only state reported through the flags.
  			if (exhausted) { return 15; }
  			return 0;
  		}
  		  
        public boolean isOrdered()
        {
        	// With no body evaluated yet, as with empty input, the result counts as ordered;
        	// otherwise it follows the current body iterator.
        	return bodyIter == null || bodyIter.isOrdered();
        }
	}

}
