package minetra;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

/**
 * The result of a call to an extension function bound in the query context: the arguments are
 * evaluated and handed to the function as iterators, and the objects it returns become the items
 * of the result (null entries are skipped), converted as in minetra:java.
 */
public class ExternalFunctionIterator extends SequenceResult {

	private Object[] results;
	private int resultIndex;

	public ExternalFunctionIterator(QueryContext context, MinetraXQueryExtensionFunctionIf function, ExpressionBase[] args) {
		super(context);
		QueryResultIterator[] argIterators = new QueryResultIterator[args.length];
		for (int i = 0; i < args.length; i++) {
			argIterators[i] = new QueryResultIterator(args[i].evaluate(context, true));
		}
		results = function.call(argIterators);
		for (int i = 0; i < args.length; i++) {
			argIterators[i].close();
		}
		resultIndex = 0;
	}

	public XPathValue nextValue() {
		if (results == null) return null;
		Object o = null;
		while ((o == null) && (resultIndex < results.length)) {
			o = results[resultIndex++];
		}
		if (o == null) return null;
		XPathValue item = JavaCallFunction.toItem(o);
		if (item == null) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"class \"" + o.getClass().getName() + "\" not a legal result of an extension function");
		}
		return item;
	}

	public int getFlags() {
		return 0;
	}
}
