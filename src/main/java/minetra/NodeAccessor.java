package minetra;

import org.w3c.dom.Node;

/**
 * The context an XPath expression is evaluated in: handed to NodeQueryBase.setContext and
 * NodeIteratorBase.reset, and read by the expressions that need more than the context node.
 */
public interface NodeAccessor {

	/** The node that holds the expression (here()). */
	Node getHereNode();

	/** The value bound to a variable, or null when the variable is unbound. */
	XPathObject lookupVariable(String qualifiedName);

	/** The name of the class bound to an extension function, or null. */
	String getBoundClassName(String methodName);
}
