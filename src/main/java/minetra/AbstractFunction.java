/*
 * Base for built-in query functions. The expression-level evaluate runs each argument expression,
 * collects the values and passes them to the subclass's value-level evaluate, wrapping the answer
 * as a single-value result. When an argument yields null and the function is null-propagating,
 * evaluation stops early and evaluateWithArgs supplies the result instead. checkArgType lets
 * subclasses check an argument against a type code, and its error message names the function
 * through the name field.
 */
package minetra;

import com.minetra.error.MinetraException;

public abstract class AbstractFunction implements FunctionDefinition {
    /** The name the registry binds this definition to; type errors name the function by it. */
    public ExpandedName name;

    public abstract XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args);
    
    /**
     * Arguments are evaluated left to right and the loop returns at the first null value. For f(a,
     * (), c), a and the empty argument are evaluated but c never is, and evaluateWithArgs receives
     * an array whose last slot is still null.
     */
    public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean preferReusable, ExpressionBase[] args) {
        XPathValue[] evaldArgs = new XPathValue[args.length];
        SequenceResult res = null;
        
        for (int i = 0; i < args.length; i++) {
            res = args[i].evaluate(context, preferReusable);
            evaldArgs[i] = res.getValue();
            if (evaldArgs[i] == null && isNullPropagating())	 {
                return new SingleValueResult(evaluateWithArgs(context, evaldArgs));
            }
        }
        return new SingleValueResult(evaluate(info, context, evaldArgs));
    }
    
    /**
     * Checks whether the given XPathValue value is of the correct type
     */
    public void checkArgType(XPathValue value, short type) {
        short vType = value.getValueType();
        // an untyped value is always accepted, but for a QName
        if (vType == 349 || (vType == 347 && type != 332))
            return;
        // Codes 303, 302 and 304 each accept themselves plus the codes tested under them, so
        // expecting 302 accepts 302, 304 or 305 but rejects 303. Every other expected code needs
        // an exact match.
        if (type == 303) {
            if (vType != 303 && vType != 302 &&
                vType != 304 && vType != 305)
	        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
	         			 "value \"" + value.toString() + "\" (" + value.getTypeName() +
				                ") has the wrong type for the function " + name + ", expected " + SimpleValue.typeNameOf(type));
        } else if (type == 302) {
            if (vType != 302 &&
                vType != 304 && vType != 305)
	        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
	         			 "value \"" + value.toString() + "\" (" + value.getTypeName() +
				                ") has the wrong type for the function " + name + ", expected " + SimpleValue.typeNameOf(type));
        } else if (type == 304) {
            if (vType != 304 && vType != 305)
	        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
	         			 "value \"" + value.toString() + "\" (" + value.getTypeName() +
				                ") has the wrong type for the function " + name + ", expected " + SimpleValue.typeNameOf(type));
	} else if (vType != type)
	    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
				     "value \"" + value.toString() + "\" (" + value.getTypeName() +
				     ") has the wrong type for the function " + name + ", expected " + SimpleValue.typeNameOf(type));
    }
    
    /**  Result used when an argument is empty and the function propagates null; returns null by default. */
    public XPathValue evaluateWithArgs(QueryContext context, XPathValue[] args) {
        return null;
    }
    
    /**
     * Returning false makes evaluate pass null argument values on to the abstract evaluate instead
     * of stopping early.
     */
    public boolean isNullPropagating() {
        return true;
    }
}
