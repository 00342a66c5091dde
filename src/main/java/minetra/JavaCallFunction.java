/*
 * evaluate returns a MinetraJavaResult whose constructor does all the work at once. It reads the
 * class name, instantiates the class, turns each remaining argument into a QueryResultIterator,
 * calls the function and closes those iterators. nextValue then walks the returned array, skipping
 * nulls and converting each object with toItem.
 */
package minetra;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Implements minetra:java. The first argument names a class implementing
 * MinetraXQueryExtensionFunctionIf, and the rest are passed to its call method.
 */
public class JavaCallFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context,
			boolean accessBuffer, ExpressionBase[] args) {
		
		return new MinetraJavaResult(context, args, args[0].getSourceLine());
	}

	public boolean acceptsArgCount(int nrArgs) {
		// At least the class name and one further argument are required.
		return (nrArgs > 1);
	}
	
	class MinetraJavaResult extends SequenceResult {
		private SequenceResult[] argResults;
		private MinetraXQueryExtensionFunctionIf userFunction;
		private ExpressionBase[] args;
		private Object[] results;
		private int line;
		private int resultIndex;
		private String className;
		
		public MinetraJavaResult(QueryContext context, ExpressionBase[] argExprs, int lineNumber) {
			super(context);

			this.args = argExprs;
			this.line = lineNumber;
			this.argResults = new SequenceResult[ this.args.length ];

			// retrieve function
			argResults[0] = args[0].evaluate(context, true);
			XPathValue value = argResults[0].getValue();
			// An empty first argument is reported with the source line of the call.
			if (value == null) {
				throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE,
						"line " + line +": empty sequence as classname in minetra:java call");
			}
			
			String name = value.asString();
			if (!name.equals(className)) {
				// create Object that implements the Java function:
				className = name;
				// The class is loaded through the context's class resolver and needs an accessible
				// no-argument constructor. Each failure becomes MinetraException 3902 with the line.
				try {
					Class userClass = context.getSession().loadClass(name);
					Object instance = userClass.newInstance();
					userFunction = (MinetraXQueryExtensionFunctionIf) instance;
				} catch (ClassNotFoundException e) {
					throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE,
							"line " + line + ": class \"" + name + "\" not found in minetra:java call");
				} catch (InstantiationException e) {
					throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE,
							"line " + line + ": class \"" + name + "\" not instantiable in minetra:java call");
				} catch (IllegalAccessException e) {
					throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE,
							"line " + line + ": class \"" + name + "\" not accessible in minetra:java call");
				} catch (ClassCastException e) {
					throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE,
							"line " + line + ": class \"" + name + "\" in minetra:java call does not implement MinetraXQueryExtensionFunctionIf");
				}
			}
			// evaluate all arguments and iterate over them:
			QueryResultIterator[] userResult = new QueryResultIterator[ this.args.length - 1];
			for (int i = 1; i < args.length; i++) {
				argResults[i] = args[i].evaluate(context, true);
				userResult[i - 1] = new QueryResultIterator(argResults[i]);
			}
			// call the function with its arguments
			results = userFunction.call(userResult);

			// close all arguments
			for (int i = 0; i < args.length - 1; i++) {
				userResult[i].close();
			}

			resultIndex = 0;
		}
		
		public XPathValue nextValue() {
			
			if (results == null) return null;
			
			Object o = null;
			
			if (resultIndex >= results.length) {
				return null;
			}
			// Null entries are skipped. For results {null, "a", null}, the first call skips index
			// 0 and returns "a". The second call passes over the last null, finds nothing and
			// returns null.
			while((o == null) && (resultIndex < results.length)) {
				o = results[resultIndex++];
			}

			if (o == null) return null;
			
			XPathValue resultItem = toItem(o);
			// An object that toItem cannot convert is an error that names its runtime class.
			if (resultItem == null) {
				throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE,
						"line " + line + ": class \"" + o.getClass().getName()+ "\" not a legal result in minetra:java call");
			}

			return resultItem;
		}


		public int getFlags() {
			return 0;
		}
		
	}

	/**
	 * Already-converted XPathValue objects pass through unchanged. Boolean, Float, Double,
	 * BigDecimal, BigInteger, Long, Integer and String are converted. Any other type, such as
	 * Short or Character, gives null.
	 */
	public static XPathValue toItem(Object result) {
		if (result instanceof XPathValue) {
			return (XPathValue) result;
		}
		if (result instanceof Boolean) {
			return BooleanValue.valueOf( ( (Boolean)result).booleanValue() );
		}
		if (result instanceof Float) {
			return new FloatValue( ( (Float)result).floatValue() );
		}
		if (result instanceof Double) {
			return new DoubleValue( ( (Double)result).doubleValue() );
		}
		if (result instanceof BigDecimal) {
			return new DecimalValue((BigDecimal) result);
		}
		if (result instanceof BigInteger) {
			return new IntegerValue((BigInteger) result);
		}
		if (result instanceof Long) {
			return new IntegerValue( ( (Long)result).longValue(), (short) 306 );
		}
		if (result instanceof Integer) {
			return new IntegerValue( ( (Integer)result).intValue(), (short) 307 );
		}
		if (result instanceof String) {
			return new StringValue((String) result);
		}
			
		return null;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 1);
	}
	
}
