package minetra;

import antlr.RecognitionException;

/**
 * The predicates of XQueryTreeParser that choose the optimizable forms of paths and FLWOR
 * expressions (parseOptimizedExpr, parseOptimizablePath, parseOptimizableSingleStep ...), which are
 * the only forms that know the child, descendant and descendant-or-self axes. A subtree is accepted
 * when the optimizable rule matches it: the rule is tried as a syntactic predicate, on a parser in
 * guessing mode, which matches the tree and runs no actions. The optimizable forms give a
 * predicate's context item and position an address but not its size, so a subtree with a predicate
 * that uses its size (last(), outputExpr.slot above 0, as PredicateRewriter tests it) is refused.
 * <p>
 * Conditions (isOptimizableComparison, isOptimizablePathCondition) accept none yet: every condition
 * then takes the generic form, whose results are the same, and no index key plans are built for
 * them.
 */
public final class OptimizationRules {

    private OptimizationRules() {
    }

    private interface Rule {
        void parse(XQueryTreeParser parser) throws RecognitionException;
    }

    private static boolean usesPredicateSize(QueryAstNode node) {
        for (QueryAstNode n = node; n != null; n = n.nextSibling()) {
            if (n.getType() == 7 && n.outputExpr != null && n.outputExpr.slot > 0) {
                return true;
            }
            if (usesPredicateSize(n.firstChild())) {
                return true;
            }
        }
        return false;
    }

    private static boolean accepts(QueryAstNode node, Rule rule) {
        if (node == null || usesPredicateSize(node.firstChild()) || (node.getType() == 7 && node.outputExpr != null
                && node.outputExpr.slot > 0)) {
            return false;
        }
        XQueryTreeParser parser = new XQueryTreeParser();
        parser.startGuessing();
        try {
            rule.parse(parser);
            return true;
        } catch (RecognitionException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isOptimizableExpr(final QueryAstNode expr) {
        return accepts(expr, parser -> parser.parseOptimizedExpr(expr));
    }

    public static boolean isOptimizablePath(final QueryAstNode path) {
        return accepts(path, parser -> parser.parseOptimizablePath(path));
    }

    public static boolean isOptimizableComparison(QueryAstNode condition, NameBinding var, NameBinding position,
            boolean pathIsRightOperand) {
        return false;
    }

    public static boolean isOptimizablePathCondition(QueryAstNode condition, NameBinding var) {
        return false;
    }

    public static boolean isOptimizableStep(final QueryAstNode step, XPathStep nextStep) {
        return accepts(step, parser -> parser.parseOptimizableStep(step, new XPathStep()));
    }

    public static boolean isOptimizableFirstStep(final QueryAstNode step) {
        return accepts(step, parser -> parser.parseOptimizableSingleStep(step, null));
    }
}
