/*
 * Yields the operand's first value and then each of its ancestors, one per call, lazily walking
 * parent links until no parent remains.
 */
package minetra;

/**
* Model class for ancestor-or-self::node() Expression.
* The result walks up the parent chain, starting at the operand's value.
*
*/

public class AncestorOrSelfAxis extends UnaryExpression {
	public AncestorOrSelfAxis( ParseLocation info , ExpressionBase e1 ) {
		super( info, e1 ) ;
	}

	public SequenceResult evaluate(QueryContext context,boolean isdirect) {
		return new AncestorOrSelfAxisResult(context);
	}

	public SequenceTypeInfo resultType( ) {
		return new SequenceTypeInfo((short)350,(short)1 );
	}

        private class AncestorOrSelfAxisResult extends SequenceResult {
        	private SequenceResult source;
        	private XPathValue current;
            /**
            * The constructor will apply the operand
            */
            public AncestorOrSelfAxisResult(QueryContext context) {
            	super(context);
            	// The operand is evaluated once, when the result is built, and only the first
            	// value of its sequence is used; a null value makes the sequence empty.
            	source = operand.evaluate(context,true);
            	current = source.getValue();
            }

            public XPathValue nextValue() {
            	// The current node is returned before stepping to its parent, so the starting node
            	// itself comes first; once current is null, every later call returns null.
            	XPathValue retval = current;
            	if (current != null) {
            		current = current.getParentNodeImpl();
            	}
            	return retval;
            }

            public int getFlags() {
            	return 1;
            }
        }

}
