package minetra;

public class NormalizeSpaceExpr extends NodeQueryBase {

    private NodeQueryBase operand;
  

    public NormalizeSpaceExpr(NodeQueryBase operand) throws XPathException {
    	this.operand = operand;
    }

    public XPathValue2 evaluate() throws XPathException {

	String string;
	// With no operand, the string value of the context node is used.
	if( operand == null ) {
       	        string = currentNode.getNamespaceUriValue();
	} else {

        	operand.setContext(context, currentNode, position, nodeSet, rootNode);
        	XPathValue2 result = operand.evaluate();
        	string = result.toStringValue();
	}	
        return new XPathString(processString(string));
    }

}
