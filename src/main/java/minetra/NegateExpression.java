/*
 * Negates a numeric operand. The operand gets this node's full evaluation context, its result is
 * converted to a number, and that number is multiplied by -1.
 */
package minetra;

/**
 * Implements expressions of type (- Expression)
 */
 
public class NegateExpression extends NodeQueryBase 
{

    private NodeQueryBase operand;
    
    public NegateExpression(NodeQueryBase operand) throws XPathException 
    {
        this.operand = operand;
    }
    
    public XPathObject evaluate() throws XPathException 
    {
        operand.setContext(context, currentNode, position, nodeSet, rootNode);
        XPathObject result = operand.evaluate();

        return new NumberValue(-1.0d * result.toNumber());
    }
}
