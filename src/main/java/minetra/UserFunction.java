/*
 * Calls a static Java method bound to a name in the query context. On the first evaluation the
 * binding is looked up, the class is loaded and the method found by reflection. Its argument
 * count, return type and static modifier are checked, and a result type code is set from the
 * return type: Boolean 2, location iterator 1, Double 4, String 3. Each evaluation then evaluates
 * every argument expression against the current context and converts its result by its type code.
 * It invokes the method with no receiver and wraps the return value according to the code set
 * during binding.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A user added nodebase function.
 */
public class UserFunction extends NodeQueryBase {

    private String methodName;
    private SequenceList args;
    private ObjectSequenceIterator argIterator;
    /**
     * Null until bindMethod succeeds; transient, so after deserialization it is null again and the
     * next evaluate rebinds.
     */
    private transient Method method;

    public UserFunction(String methodName, SequenceList args) throws XPathException {
        this.methodName = methodName;
        this.args = args;
        // Built once and reused by every evaluation, which is why evaluate resets it first.
        argIterator = args.toSequence();
        method = null;
    }

    private void bindMethod() throws XPathException {
        // Find the method using the binder class
        String className = context.getBoundClassName(methodName);
        // Code 15 means the context holds no class binding for this name.
        if (className == null)
            throw new XPathException(15, "UNBOUND USER SPECIFIED METHOD USED", methodName);

        // Load the class
        try {
            Class c = getDocument().loadClass(className);

            // Find the method in the class
            Method m[] = c.getMethods();
            method = null;
            // Overloads are not told apart: when several public methods share the name, the last
            // one in the getMethods array is kept, and only it is checked.
            for (int j = 0; j < m.length; j++) {
                if (methodName.equals(m[j].getName()))
                    method = m[j];
            }

            // No method found!?
            if (method == null)
                throw new XPathException(8, "USER SPECIFIED METHOD NOT FOUND", methodName);

            // Does the argument list match the arguments?
            Class p[] = method.getParameterTypes();

            // Based on the return type, set the type of this
            // function. We accept boolean, MinetraLocationIterator, String and Double objects

            if (args.size() != p.length)
                throw new XPathException(9, "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", methodName);

            // The declared return type must match exactly, so a primitive boolean or double
            // return, or any subtype, ends in code 10.
            Class rtype = ClassLiteral.getClass("java/lang/Boolean");
            if (method.getReturnType() == rtype)
                setType((short) 2);
            else {
                rtype = ClassLiteral.getClass("com/minetra/core/interfaces/MinetraLocationIteratorIf");
                if (method.getReturnType() == rtype)
                    setType((short) 1);
                else {
                    rtype = ClassLiteral.getClass("java/lang/Double");
                    if (method.getReturnType() == rtype)
                        setType((short) 4);
                    else {
                        rtype = ClassLiteral.getClass("java/lang/String");
                        if (method.getReturnType() == rtype)
                            setType((short) 3);
                        else
                            throw new XPathException(10, "USER SPECIFIED METHOD HAS INVALID RETURN TYPE", methodName);
                    }
                }
            }

            // Is the method static?
            int mods = method.getModifiers();
            // Required because evaluate invokes the method with a null receiver.
            if (!Modifier.isStatic(mods))
                throw new XPathException(11, "USER SPECIFIED METHOD IS NON-STATIC", methodName);

        } catch (ClassNotFoundException e) {
            // Reports the class name only when the bound class cannot be loaded.
            throw new XPathException(12, "CLASS FOR USER SPECIFIED METHOD NOT FOUND", "Binding: " + methodName + "to " + className);
        }
    }

    public XPathObject evaluate() throws XPathException {
        // Binding errors are thrown here, outside the try below, so they keep their own codes 8 to
        // 12 and 15.
        if (method == null)
            bindMethod();

        // Get the arguments. 
        Object[] argValues = new Object[args.size()];
	
	// Rewinds the shared argument iterator left at its end by the previous evaluation.
	argIterator.reset();
	int index = 0;
	try {
	    while (argIterator.hasMoreItems()) {
		NodeQueryBase next = (NodeQueryBase) argIterator.nextItem();
		// Each argument is evaluated in this call's current node, position, node set and root.
		next.setContext(context, currentNode, position, nodeSet, rootNode);
		XPathObject nextResult = next.evaluate();
		switch (nextResult.getType()) {
		    case 1:
			NodeIteratorBase it = nextResult.toSequence();
			it.reset(context, currentNode, position, nodeSet, rootNode);
			argValues[index] = new NodeSetIterator(it);
			break;
		    case 2:
			argValues[index] = Autobox.valueOf(nextResult.toBoolean());
			break;
		    case 3:
			argValues[index] = nextResult.toStringValue();
			break;
		    case 4:
		        argValues[index] = new Double(nextResult.toNumber());
			break;
		    // An unknown type code leaves that argument null, but index still advances so later
		    // arguments keep their positions.
		    default:
			break;
		}
		index++;
	    }
	    // Uses the type code chosen from the method's return type during binding, not the type of
	    // any argument.
	    switch (getType()) {
		case 1:
		    return new NodeSetValue(new LocationIteratorNodeSet((MinetraLocationIteratorIf)method.invoke(null, argValues)));
		case 2:
		    Boolean bResult = (Boolean)method.invoke(null, argValues);
		    return new BooleanObject(bResult);
		case 3:
		    return new XPathString((String)method.invoke(null, argValues));
		case 4:
		    Double dResult = (Double)method.invoke(null, argValues);
		    return new NumberValue(dResult);
		default:
		    return null;
	    }
        } catch (ClassCastException e) {
            throw new XPathException(14,
                    "USER SPECIFIED METHOD HAS AN INVALID ARGUMENT TYPE", methodName);
        } catch (Exception e) {
            throw new XPathException(13,
                    "EXCEPTION IN EXECUTION OF USER SPECIFIED METHOD", methodName);
        }
    }
}
