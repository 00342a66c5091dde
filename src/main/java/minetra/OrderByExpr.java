package minetra;

import com.minetra.error.MinetraException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An <code>OrderByExpr</code> represents an "order by" tuple expression.
 * Tuples are sorted with a quicksort on their order keys; a stable
 * ordering adds the input position as last key.
 */
public class OrderByExpr extends ExpressionBase
{
	// Members
	private final ExpressionBase m_binderExpr;
	private final boolean m_stable;
	private int[] m_binderVarAddrs;
	private final List<ExpressionBase> m_orderSpecs;
	private final ExpressionBase m_returnExpr;
	private final List<ExpressionBase> orderFlagExprs; //Expressions that might be set for ascending/descending order
	private final boolean[][] m_orderFlags;
	
	public OrderByExpr(ParseLocation info,
	                  ExpressionBase binderExpr,
	                  boolean stable,
	                  List<ExpressionBase> orderspecList,
		      List<ExpressionBase> orderFlagExprs,
		      ArrayList<boolean[]> orderFlags, 
		      int[] binderVarAddrs,
		      ExpressionBase returnExpr)
	{
		super(info);
		m_binderExpr = binderExpr;
		m_stable = stable;
		m_orderSpecs = orderspecList;
		this.orderFlagExprs = orderFlagExprs;
		m_returnExpr = returnExpr;
		m_binderVarAddrs = binderVarAddrs;
		// Each pair is {ascending, empty greatest}, as compareTuples reads it; the extra last pair
		// is for the position key that stable orderings add.
		m_orderFlags = orderFlags.toArray(new boolean[orderFlags.size()+1][]);
		m_orderFlags[m_orderFlags.length-1] = new boolean[] { true, false} ;//flags of the extra last key
	}
	
	public SequenceResult evaluate(QueryContext context, boolean preChewed)
	{
		/*
		 * Evaluate all order flag expressions if provided 
		 */
		for(int i=0; i<orderFlagExprs.size(); i++){
			// Flag expressions rewrite the shared m_orderFlags on every evaluate; a null entry
			// keeps the direction given at construction. Index i matches the order spec index.
			ExpressionBase orderFlagExpr = orderFlagExprs.get(i);
			if(orderFlagExpr != null){
				SequenceResult subres = orderFlagExpr.evaluate(context, preChewed);
				m_orderFlags[i][0] = subres.effectiveBoolean();
			}
		}
		return new OrderByResult(context, preChewed);
	}
	
	public SequenceTypeInfo resultType()
	{
		return m_returnExpr.resultType().combineCardinality(m_binderExpr.resultType().getCardinality());
	}
	
	public static boolean isStable(OrderByExpr expr){
		return expr.m_stable;
	}
	public static ExpressionBase getBinderExpr(OrderByExpr expr){
		return expr.m_binderExpr;
	}
	public static List getOrderSpecs(OrderByExpr expr){
		return expr.m_orderSpecs;
	}
	public static ExpressionBase getReturnExpr(OrderByExpr expr){
		return expr.m_returnExpr;
	}
	
	public static int[] getBinderVarAddrs(OrderByExpr expr){
		return expr.m_binderVarAddrs;
	}
	
	public static boolean[][] getOrderFlags(OrderByExpr expr){
		return expr.m_orderFlags;
	}
	
	class OrderByResult extends SequenceResult
	{
		public OrderByResult(QueryContext context, boolean ordered)
		{
			super(context);
			this.ordered = ordered;
			tupleBuffer = new SortKeyState();
			// The sort key state is set on the context before the binder is evaluated, and its
			// order width is read only afterwards.
			context.setSortKeyState(tupleBuffer);
			//Evaluate inner expr, keep sub-iterator
			inputIterator = m_binderExpr.evaluate(context, isStable(OrderByExpr.this));

			//Number of order specifications, add one for the position key of stable orderings
			keyCount = m_orderSpecs.size();
			if (isStable(OrderByExpr.this)) {
				keyCount++;
			}
			// The first indexedSpecCount keys already come ordered from the input; only later keys
			// are compared.
			indexedSpecCount = tupleBuffer.getOrderWidth();
			if (indexedSpecCount != 0)
				if (DebugOptions.getOutputStream(getSetting(), 1)!= null) {
					PrintStream debug = DebugOptions.getOutputStream(getSetting(), 1);
					debug.println("Found an index to support the first " +
					indexedSpecCount + " order specs");
				}
		}
		
		public XPathValue nextValue()
		{
			if (sortedIterator == null) {
				advance();
			}
			XPathValue nextVal = null;
			// Return results that yield nothing are skipped until input runs out.
			while (!exhausted && (nextVal = sortedIterator.nextValue()) == null) {
				advance();
			}
			return nextVal;
		}
		
		/**
		 * @return true if there are any items left in the tuplelist
		 */
		private boolean fillTuples(){
			// Tuples of the current group not yet returned are used first.
			if (tuples.size() > tupleIndex) {
				return true;
			}
			try { 
				tupleIndex = 0;
				tuples.clear();

				// Without an index (indexedSpecCount 0) the whole input forms one group.
				int pos = 0;
				if(currentTuple == null) {
					currentTuple = (ValueTuple) inputIterator.nextValue();
					tupleBuffer.setChanged(false);
				}
				//Read tuples until the indexed keys change after at least one tuple was read
				while (currentTuple != null &&
						(indexedSpecCount == 0 || !tupleBuffer.isChanged() || pos == 0)) {
				
					pos++;
					XPathValue[] orderKeys = new XPathValue[keyCount];
					Sequence[] vars = currentTuple.getBindings();
					bindVariables(vars); //binds variables defined in binderVar
					// Keys before indexedSpecCount stay null; compareTuples never reads them.
					int i = indexedSpecCount;
					for ( ; i < m_orderSpecs.size(); i++) { 
						SequenceResult osRes = m_orderSpecs.get(i).evaluate(context, false);
						orderKeys[i] = osRes.nextValue();
						XPathValue nextVal = osRes.nextValue();
						// Each order spec may yield at most one value; an empty result leaves a
						// null key.
						if (nextVal != null) {
							throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
							    "line " + getLine() + ": The orderspec #" + (i + 1) +
							    " returned more than one value");
						}
					}
					// The loop leaves i at m_orderSpecs.size(), the last slot; pos counts from 1
					// within the group.
					if (isStable(OrderByExpr.this)) {
						orderKeys[i] = new IntegerValue(pos);
					}
					currentTuple.setOrderKeys(orderKeys);
					tuples.add(currentTuple);
					currentTuple = (ValueTuple) inputIterator.nextValue();
				}

				// The tuple that ended the group is kept in currentTuple and opens the next group;
				// its change flag is cleared.
				if(currentTuple != null) {
					tupleBuffer.setChanged(false);
				}
		
				// The whole group starts as one unsorted range, with its exclusive end on the
				// stack.
				stack[0] = pos;
				stackSize = 1;
				return pos > 0;
			}
			catch (ClassCastException cce) {
				// Input items that are not ValueTuple end here as error 3900.
				throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "malformed order by expression");
			}
		}
		
		private int[] stack = new int[32];
		private int stackSize;
		private int tupleIndex = 0;
		private List<ValueTuple> tuples = new ArrayList();

		
		/**
		 * Sorting is lazy: the stack holds exclusive ends of ranges starting at tupleIndex, and
		 * only the leftmost range is partitioned until it has one element. E.g. 5 tuples: stack
		 * [5]; partition(0,4) puts the pivot at 2, push 2; partition(0,1) returns 1, push 1;
		 * tuples[0] is returned.
		 */
		private ValueTuple nextTupleFromStack(){
			// use the stack to get the next element
			int p = stack[stackSize - 1];
			while (p - tupleIndex > 1) {
				p = partition(tupleIndex, p - 1);
				if (stackSize == stack.length) {
					int[] newstack = new int[stackSize * 2];
					System.arraycopy(stack, 0, newstack, 0, stackSize);
					stack = newstack;
				}
				stack[stackSize++] = p;
			}
			// When the leftmost range is used up, popping exposes the pivot that ended it, which
			// is returned next.
			if (p == tupleIndex) {
				// all elements consumed, remove from stack
				stackSize--;
				if (stackSize == 0) {
					return null;
				}
			}
			return  tuples.get(tupleIndex++);
		}

		private void advance(){
			// When the index orders every key, tuples are passed straight through without
			// buffering.
			if (indexedSpecCount == keyCount) {
				ValueTuple val = (ValueTuple) inputIterator.nextValue();
				if (val != null) {
					bindVariables(val.getBindings());
					sortedIterator = m_returnExpr.evaluate(context, ordered);
				} else {
					exhausted = true;
				}
			} else {
				boolean newItems = fillTuples();
				if (!newItems) {
					exhausted = true;
				} else {
					ValueTuple tuple = nextTupleFromStack();
					bindVariables(tuple.getBindings());
					sortedIterator = m_returnExpr.evaluate(context, ordered);
				}
			}
		}
		
		private boolean exhausted = false;
		private final int indexedSpecCount; //The number of orderspecs that are indexed (and thus ordered)
		private SequenceResult inputIterator;
		private SequenceResult sortedIterator;
		private boolean ordered;
		private final SortKeyState tupleBuffer;
		private int keyCount;
		private ValueTuple currentTuple; //last read tuple from inputs iterator
		private void bindVariables(Sequence[] vars)
		{
			for (int i = 0; i < vars.length; i++) {
				// m_binderVarAddrs needs an address for each binding.
				context.setVariable(m_binderVarAddrs[i], vars[i]);
			}
		}
		
		public int getFlags()
		{
			return 0;
		}

		/**
		 * Partition the given range in tuples[] and return the index of the
		 * new pivot.  All elements sorting before the pivot are on the left.
		 */
		private int partition(int low, int high) {
			ValueTuple lowElt = tuples.get(low);
			ValueTuple highElt = tuples.get(high);

			// Requires high > low. Two elements are just ordered and high is returned, leaving a
			// one-element range [low, high).
			if (high - low == 1) {
				// Sort 2 elements.
				if (compareTuples(highElt, lowElt)) {
					tuples.set(low, highElt);
					tuples.set(high, lowElt);
				}
				return high;
			}
			// The median of low, middle and high becomes the pivot, with the smaller at low and
			// the larger at high; slot k is then treated as free and the pivot is written back at
			// its final index.
			int k = (high + low) >>> 1;

			// got the mid element
			ValueTuple midElt = tuples.get(k);
			ValueTuple pivotElt;
			// Sort elements at start, middle, end and choose the median as pivot
			boolean c1 = compareTuples(midElt, lowElt);
			if (compareTuples(highElt, midElt) == c1) {
				if (c1) {
					tuples.set(low, highElt);
					tuples.set(high, lowElt);
				}
				pivotElt = midElt;
			} else {
				boolean c2 = compareTuples(highElt, lowElt);
				if (c1) {
					if (c2)
					    tuples.set(high, lowElt);
					tuples.set(low, midElt);
				} else {
					if (c2)
					    tuples.set(low, highElt);
					tuples.set(high, midElt);
				}

				pivotElt = c1==c2? highElt : lowElt;
			}

			// Interchange the elements so that all elements sorting before the pivot
			// are at the start and all others are at the end.
			outer1:
			while (++low != k) {
				lowElt = tuples.get(low);
				if (!compareTuples(lowElt, pivotElt)) {
					do {
						if (--high == k) {
							tuples.set(high, lowElt);
							break outer1;
						}
						highElt = tuples.get(high);
					} while (compareTuples(pivotElt,highElt));
					tuples.set(low, highElt);
					tuples.set(high, lowElt); // swap
				}
			}

			while (--high != low) {
				highElt = tuples.get(high);
				if (!compareTuples(pivotElt, highElt)) {
					tuples.set(low, highElt);
					do {
						if (++low == high) {
							tuples.set(low, pivotElt);
							return low;
						}
						lowElt = tuples.get(low);
					} while (compareTuples(lowElt, pivotElt));
					tuples.set(high, lowElt); // swap
				}
			}
			tuples.set(low, pivotElt);
			return low;
		}


		/**
		 * Compare two tuples. Return true if <code>a</code> sorts before <code>b</code>.
		 */
		private boolean compareTuples(ValueTuple a, ValueTuple b)
		{
			XPathValue[] oka = a.getOrderKeys();
			XPathValue[] okb = b.getOrderKeys();
			for (int i = indexedSpecCount, len = oka.length; i < len; i++) {
				XPathValue vi = oka[i];
				XPathValue vj = okb[i];
				int cmp;
				if (vi == null) {
					if (vj == null) {
						// two empty seqs are equal, so continue
						continue;
					} else {
						// Flag [1] true makes an empty key sort after a non-empty one.
						cmp = m_orderFlags[i][1] ? 1 : -1;
					}
				} else if (vj == null) {
					cmp = m_orderFlags[i][1] ? -1 : 1;
				} else {
					cmp = vi.compareWith(vj, null);
				}
				if (cmp != 0) {
					// With flag [0] true smaller values sort first; false inverts the comparison.
					return(cmp > 0) != (m_orderFlags[i][0]);
				}
			}
			// Equal keys return false, so the relation is strict.
			return false; // all components are equal
		}

	}	// inner class OrderByResult
}
