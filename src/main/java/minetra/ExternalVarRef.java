/*
 * Evaluates to the items of an external variable, which is looked up by name in the QueryContext
 * as a Java Iterator when evaluation begins. Each non-null Java object it yields is turned into an
 * item with JavaCallFunction.toItem.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.Iterator;

public class ExternalVarRef extends ExpressionBase {
	private final ExpandedName variable;

	public ExternalVarRef(ParseLocation info, final ExpandedName name) {
		super(info);
		variable = name;
	}

	public SequenceResult evaluate(QueryContext context, boolean ordered) {
		return new ExternalVarResult(context);
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 1);
	}

	public static ExpandedName getVariable(ExternalVarRef ref) {
		return ref.variable;
	}

	private class ExternalVarResult extends SequenceResult {
		private Iterator iterator;

		public ExternalVarResult(final QueryContext context) {
			super(context);
			iterator = context.lookupExternalVariable(ExternalVarRef.getVariable(ExternalVarRef.this));
			// An unknown name fails when the result is created during evaluation, not when the
			// expression is built, and the message includes the expression's source position.
			if (iterator == null) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + ExternalVarRef.this.getSourceLine() + ": unknown external variable " +
						ExternalVarRef.getVariable(ExternalVarRef.this));
			}
		}

		/**
		 * Null elements are skipped. An object that toItem cannot convert raises an error, and a
		 * return value of null ends the sequence.
		 */
		public XPathValue nextValue() {
			while (iterator.hasNext()) {
				final Object o = iterator.next();
				if (o != null) {
					final XPathValue result = JavaCallFunction.toItem(o);
					if (result == null) {
						throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
								"line " + ExternalVarRef.this.getSourceLine() + ": class \"" + o.getClass().getName() + "\" not a legal value for external variable " +
										ExternalVarRef.getVariable(ExternalVarRef.this));
					}
					return result;
				}
			}
			return null;
		}

		public int getFlags() {
			return 0;
		}
	}
}
