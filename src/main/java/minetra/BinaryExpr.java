package minetra;

/**
 * Base class for expressions with two operands. Shared behaviour goes here.
 *
 */
public abstract class BinaryExpr extends ExpressionBase {
    /**
     * Operands are public, start as null, and may be replaced after construction.
     */
    public ExpressionBase left = null;
    public ExpressionBase right = null;
    
    public BinaryExpr(ParseLocation info,
                      ExpressionBase e1, ExpressionBase e2) {
        super(info);
        left = e1;
        right = e2;
    }
}
