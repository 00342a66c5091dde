/*
 * Returns the length of a string as a NumberValue. The string is the operand evaluated in this
 * expression's context, or the current node's string value when there is no operand. A null string
 * gives 0. The length counts Java chars, so a character outside the Basic Multilingual Plane
 * counts as two.
 */
package minetra;

public class StringLengthExpr extends NodeQueryBase {

    private NodeQueryBase operand;

    public StringLengthExpr(NodeQueryBase operand) throws XPathException {
        this.operand = operand;
    }

    public XPathObject evaluate() throws XPathException {
        String string;
        if(operand == null) {
            string = currentNode.getXPathStringValue();
        } else {
            operand.setContext(context, currentNode, position, nodeSet, rootNode);
            XPathObject result = operand.evaluate();
            string = result.toStringValue();
        }

        if(string == null) {
            return new NumberValue(0.0);
        }
        return new NumberValue(string.length());
    }
}
