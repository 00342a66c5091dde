/*
 * Evaluates normalize-space. The string comes from the operand, or from the current node's string
 * value when there is no operand, and is passed through processString.
 */
package minetra;

public class NormalizeSpaceExpr extends NodeQueryBase {

    private NodeQueryBase operand;
  

    public NormalizeSpaceExpr(NodeQueryBase operand) throws XPathException {
    	this.operand = operand;
    }

    public XPathObject evaluate() throws XPathException {

	String string;
	if( operand == null ) {
       	        string = currentNode.getXPathStringValue();
	} else {

        	// The operand inherits this expression's context, node, position, node set and root
        	// before it is evaluated.
        	operand.setContext(context, currentNode, position, nodeSet, rootNode);
        	XPathObject result = operand.evaluate();
        	string = result.toStringValue();
	}	
        return new XPathString(processString(string));
    }

}
