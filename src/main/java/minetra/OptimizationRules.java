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
 * A condition (isOptimizableComparison, isOptimizablePathCondition) is accepted when its path starts
 * at the predicate's context variable and the value it is compared with reads neither that variable
 * nor the position: PathIterator can then look its keys up in an index.
 */
public final class OptimizationRules {

    private OptimizationRules() {
    }

    private interface Rule {
        void parse(XQueryTreeParser parser) throws RecognitionException;
    }

    /** Whether the node, or one below it, is a predicate that uses its size. */
    private static boolean usesPredicateSize(QueryAstNode node) {
        if (node.getType() == 7 && node.outputExpr != null && node.outputExpr.slot > 0) {
            return true;
        }
        for (QueryAstNode n = node.firstChild(); n != null; n = n.nextSibling()) {
            if (usesPredicateSize(n)) {
                return true;
            }
        }
        return false;
    }

    private static boolean accepts(QueryAstNode node, Rule rule) {
        if (node == null || usesPredicateSize(node)) {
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
        // The optimizable for folds its where clauses into the path, which would number the
        // positional variable over the filtered nodes and test the clauses before it is bound.
        if (expr.getType() == 48 && expr.rightExpr != null && expr.firstChild() != null
                && expr.firstChild().nextSibling() != null && expr.firstChild().nextSibling().getType() == 53) {
            return false;
        }
        return accepts(expr, parser -> parser.parseOptimizedExpr(expr));
    }

    public static boolean isOptimizablePath(final QueryAstNode path) {
        return accepts(path, parser -> parser.parseOptimizablePath(path));
    }

    /** Whether the path's innermost step starts at the variable. */
    private static boolean startsAt(QueryAstNode path, NameBinding var) {
        QueryAstNode n = path;
        while (n.firstChild() != null) {
            n = n.firstChild();
        }
        return n.getType() == 133 && n.leftExpr == var;
    }

    /** Whether the expression, or one below it, reads the variable or the position. */
    private static boolean uses(QueryAstNode expr, NameBinding var, NameBinding position) {
        for (QueryAstNode n = expr.firstChild(); n != null; n = n.nextSibling()) {
            if (uses(n, var, position)) {
                return true;
            }
        }
        return expr.leftExpr != null && (expr.leftExpr == var || expr.leftExpr == position);
    }

    public static boolean isOptimizableComparison(QueryAstNode condition, NameBinding var, NameBinding position,
            boolean pathIsRightOperand) {
        QueryAstNode first = condition.firstChild();
        QueryAstNode second = first == null ? null : first.nextSibling();
        // A third operand, the options of minetra:fts, must be a string literal, as the tree parser takes it.
        if (second == null || (second.nextSibling() != null && second.nextSibling().getType() != 30)) {
            return false;
        }
        // A function call is taken as starts-with (axis 18), so no other function is.
        if (condition.getType() == 146 && (second.nextSibling() != null || !NamespaceBindings.fnName("starts-with").equals(condition.qname))) {
            return false;
        }
        final QueryAstNode path = pathIsRightOperand ? second : first;
        QueryAstNode value = pathIsRightOperand ? first : second;
        // parseLastCondStep reads a last text() step as a child step, whatever its axis.
        QueryAstNode last = path.getType() == 6 ? path.firstChild().nextSibling() : path;
        if (last != null && last.getType() == 131 && last.firstChild() != null && last.firstChild().getType() != 118) {
            return false;
        }
        return startsAt(path, var) && !uses(value, var, position) && !usesPredicateSize(value)
                && accepts(path, parser -> parser.parseCondPath(path, new XPathStep()));
    }

    public static boolean isOptimizablePathCondition(final QueryAstNode condition, NameBinding var) {
        return startsAt(condition, var) && accepts(condition, parser -> parser.parseCondSteps(condition, new XPathStep()));
    }

    public static boolean isOptimizableStep(final QueryAstNode step, XPathStep nextStep) {
        return accepts(step, parser -> parser.parseOptimizableStep(step, new XPathStep()));
    }

    public static boolean isOptimizableFirstStep(final QueryAstNode step) {
        return accepts(step, parser -> parser.parseOptimizableSingleStep(step, null));
    }
}
