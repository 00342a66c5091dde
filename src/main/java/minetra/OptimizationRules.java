package minetra;

/**
 * The semantic predicates of XQueryTreeParser that choose between the index-optimized forms of
 * FLWOR expressions, paths and conditions (parseOptimizedExpr, parseOptimizablePath,
 * parseOptimizableCondition ...) and their generic forms. Each answers whether a subtree may take
 * the optimized form.
 * <p>
 * This first version accepts none, so every query takes the generic form, whose results are the
 * same; the rules that pick the optimized form (a path rooted at the bound variable, a comparison
 * whose other operand does not depend on it, a first step that an index can answer) come with
 * the index evaluation they lead to.
 */
public final class OptimizationRules {

    private OptimizationRules() {
    }

    public static boolean isOptimizableExpr(QueryAstNode expr) {
        return false;
    }

    public static boolean isOptimizablePath(QueryAstNode path) {
        return false;
    }

    public static boolean isOptimizableComparison(QueryAstNode condition, NameBinding var, NameBinding position,
            boolean pathIsRightOperand) {
        return false;
    }

    public static boolean isOptimizablePathCondition(QueryAstNode condition, NameBinding var) {
        return false;
    }

    public static boolean isOptimizableStep(QueryAstNode step, XPathStep nextStep) {
        return false;
    }

    public static boolean isOptimizableFirstStep(QueryAstNode step) {
        return false;
    }
}
