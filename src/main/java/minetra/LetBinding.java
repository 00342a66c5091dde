package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;

/**
 * Holds the values of a <code>let</code> variable, evaluated lazily.
 */
public final class LetBinding	implements Sequence {
	private final ExpressionBase expression;
	private final QueryContext context;
	private SequenceResult result;
	private boolean invalid;
	private boolean exhausted;
	private ArrayList<XPathValue> values = new ArrayList<XPathValue>();
	private final short requiredType;
	private final short occurrence;
	private final ExpandedName qName;
	private final int line;
	private boolean atMostOne;
	
	public LetBinding(ExpressionBase expression, QueryContext context, 
			short requiredType, short occurrence, ExpandedName qName, int line) {
		this.expression = expression;
		this.context = context;
		this.requiredType = requiredType;
		this.occurrence = occurrence;
		this.qName = qName;
		this.line = line;
		atMostOne = occurrence == 3 || 
			occurrence == 0;
	}
	public LetBinding(ExpressionBase expression, QueryContext context) {
		this(expression, context, (short) 0, (short) 0, null, 0);
	}

	/**
	 * Marks the values as stale, so the expression is evaluated again on next use.
	 */
	public void invalidate()
	{
		invalid = true;
	}
	private void reset() {
		result = expression.evaluate(context, true);
		invalid = false;
		exhausted = false;
		values.clear();		
	}
	
	/**
	 * Returns the <code>index</code>-th value, evaluating further as needed.
	 * Checks the required type and occurrence if a required type is set.
	 */	
	public XPathValue valueAt(int index)
	{
		if (invalid)
			reset();
		if (index < values.size()) {
			return values.get(index);
		}
		if (exhausted)
			return null;
		for (int pos = values.size();;) {
			pos++;
			XPathValue value = result.nextValue();
			if (requiredType != 0) {
				if (value != null) {
					if (occurrence == 4) { 
						throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
								+ line + ": "
								+ "wrong occurrence in let statement, required empty sequence but found an element.");
					}
					if (atMostOne && pos > 1) {
							throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
								+ line + ": "
								+ "wrong occurrence in let statement, required at maximum one element but found more.");
					}
				} else {
					if (pos == 1 && (occurrence == 2 || occurrence == 0))
						throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
								+ line + ": "
								+ "wrong occurrence in let statement, required at least one item but found none.");
				}
				
				if (value != null && !InstanceOfExpression.matchesType(value, qName,
						requiredType, line)) {
					throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "
							+ line + ": "
							+ "wrong type in let statement, found a value of type "
							+ value.getTypeName() + " but want "
							+ SimpleValue.typeNameOf(requiredType));
				}
			}
			if (value == null) {
				exhausted = true;
				return null;
			}
			values.add(value);
			if (index < values.size())
				return value;
		}
	}
	public LibraryImpl getLibrary() {
		if (invalid) reset();
		return result.getLibrary();
	}
	public int getFlags() {
		if (invalid) reset();
		return result.getFlags();
	}
	public Sequence copy() {
		Sequence clone = null;
		if (invalid) reset();
		// Every value is read now, while the variables that the expression reads still hold
		// their current values; the copy outlives them (a tuple carried through an order by).
		valueAt(Integer.MAX_VALUE);
		try {
			clone = (Sequence)clone();
			((LetBinding) clone).values = new ArrayList<XPathValue>(values);
		} catch (CloneNotSupportedException csne) {
			throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
		}
		return clone;
	}
}
