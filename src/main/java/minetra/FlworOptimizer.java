package minetra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * XQuery internal structures Optimizer.
 */
public class FlworOptimizer
{
    /**
     * Rewrites a step whose right-hand path ends in a reference to the step's own binding:
     * the step takes over the right-hand expression and that reference is rebound to the
     * left-hand variable.
     */
    private static void simplifyAssignment(QueryAstNode assign) {
        // Only a step whose first child is a variable reference (133) bound to a unit binding is
        // rewritten; anything else is left as is.
        QueryAstNode lhs = assign.firstChild();
        // 133: variable reference
        if (lhs.getType() != 133)
            return;

        NameBinding lhsvar = lhs.leftExpr;
        if (!lhsvar.isUnit)
            return;

        QueryAstNode rhs = lhs.nextSibling(), nodetest;
        int type;
        // Descends through any chain of type-7 nodes by first child, so the test below applies to
        // the first node of another type.
        for(nodetest=rhs; (type = nodetest.getType())==7;
            nodetest = nodetest.firstChild()
            );
            
        QueryAstNode target;
        switch(type) {
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
            {
                // For these node types the target is one level deeper: the first child must be one
                // of the listed types, and its own first child is the target.
                QueryAstNode child = nodetest.firstChild();
                switch(child.getType()) {
                case 118:
                case 119:
                case 120:
                case 121:
                case 124:
                case 125:
                    target = child.firstChild();
                    break;
                default:
                    return;
                }
            } break;
        case 116:
        case 121:
            target = nodetest.firstChild();
            break;
        default:
            return;
        }

        QueryAstNode step = assign;
        // The rewrite happens only when the path ends in a reference to the step's own binding,
        // compared by identity.
        if(target.getType() == 133 && target.leftExpr == step.leftExpr) {
            step.copyFrom(rhs);
            target.leftExpr = lhsvar;
        }
    }

    /**
     * Split up a conjunction that is the condition of a predicate into nested predicates,
     * each holding one operand as its condition. This will allow predicates to be rearranged.
     *
     * Call splitConjunction on the new predicate and again on the original one.
     */
    private static void splitConjunction(QueryAstNode conjunction) {
        QueryAstNode and = conjunction.firstChild();
        // 76: conjunction
        if(and.getType() != 76)
            return;

        /* Split up conjunction into a sequence of predicates */
        QueryAstNode first = and.firstChild(), second = first.nextSibling(), result = and.nextSibling();
        // Example: predicate P with children [and(A, B), R] becomes P[A, Q[B, R]], where Q is the
        // old conjunction node turned into a type-53 predicate.
        conjunction.setFirstChild(first);
        first.setNextSibling(and);
        
        and.setType(53);
        and.setNextSibling(null);
        and.setFirstChild(second);
        second.setNextSibling(result);
        
        // Splits B further if it is itself a conjunction. The next call does the same for A, which
        // is now P's condition. Each call stops as soon as the first child is not type 76.
        splitConjunction(and);
        splitConjunction(conjunction);
    }

    /**
     * Determine whether variable 'var' is resolved in expression 'cond', i.e. is referenced.
     */
    public static boolean referencesVariable(QueryAstNode cond, NameBinding var) {
        // Bindings are compared by identity. The children of a variable reference are not
        // searched.
        if(cond.getType()==133) {
            return cond.leftExpr == var;
        } else {
            for(QueryAstNode child = cond.firstChild(); child!=null; child=child.nextSibling()) {
                if(referencesVariable(child, var))
                    return true;
            }

            return false;
        }
    }

    /**
     * Follows the clause chain starting at 'ancestor'. Returns false when 'descendant'
     * is reached first, true when a clause of type 53 or 55 is reached first.
     */
    private static boolean isInsideClause(QueryAstNode ancestor, QueryAstNode descendant) {
        if(ancestor == descendant)
            return false;

        // Every node on the chain before a match needs a second child, because the walk follows
        // firstChild().nextSibling().
        int type = ancestor.getType();
        if(type == 53
           || type == 55)
            return true;
        else {
            return isInsideClause(ancestor.firstChild().nextSibling(), descendant);
        }
    }

    /**
     * Move the predicates following a binding clause that do not refer to
     * the clause's variables to just before that clause.
     *
     * In-place modification: the clause node takes over the predicate and the
     * predicate node takes over the binding clause.
     */
    private static void movePredicatesUp(QueryAstNode t) {
        QueryAstNode let = t;
        NameBinding var = let.leftExpr, positionalVar = let.rightExpr;
        QueryAstNode wherePrevious = let.firstChild(), 
           where = wherePrevious.nextSibling();
        int type = where.getType();

        int letType = let.getType();

        // The loop runs only while the node after the binding is a predicate (type 53).
        while(type == 53
              && (type != 55 || !let.resolved)
              && (type != 55 || !isInsideClause(let, where))
              && (type != 55 || where.firstChild().nextSibling().getType()!=55)
              ) {

            // Only predicates that do not reference the bound variables are moved.
            QueryAstNode cond = where.firstChild();
            // A predicate that uses the bound variable, or the positional variable when there is
            // one, stays where it is. The walk moves on to the node after its condition.
            if(referencesVariable(cond, var) 
               || (positionalVar != null && referencesVariable(cond, positionalVar)) 
                ) {
                // The conjunction references a variable, no change.
                wherePrevious = where.firstChild();
                where = wherePrevious.nextSibling();
                type = where.getType();
                continue;
            }

            letType = let.getType();
            QueryAstNode binding = let.firstChild(), whereReturn = binding.nextSibling();
            // When the predicate directly follows the binding, the clause's return part becomes
            // what followed the predicate's condition.
            if(whereReturn == where)
                whereReturn = whereReturn.firstChild().nextSibling();

            // Swap the roles of the two nodes by relinking their children and siblings.
            QueryAstNode result = cond.nextSibling();
            // The node that was the clause now holds the predicate. The deferred, enabled and
            // ordered flags move with the condition.
            let.setType(type);
            let.setFirstChild(cond);
            let.deferred = where.deferred;
            let.enabled = where.enabled;
            let.ordered = where.ordered;
            cond.setNextSibling(where);
            where.setType(letType);
            where.leftExpr = var;
            where.rightExpr = positionalVar;
            where.resolved = let.resolved;
            where.setFirstChild(binding);
            // Binding and wherePrevious must both point at result. Otherwise the moved predicate
            // would stay reachable twice.
            binding.setNextSibling(whereReturn);
            wherePrevious.setNextSibling(result);

            // Continue with the clause that now follows the moved predicate.
            let = where;
            letType = let.getType();
            where = result;
            type = where.getType();
        }
    }
    
    public static void optimize(QueryAstNode t) {
        // Children are optimized first, so each rewrite below sees subtrees that are already
        // rewritten.
        for(QueryAstNode child = t.firstChild(); child!=null; child=child.nextSibling()) {
            optimize(child);
        }

        switch(t.getType()) {
        case 6:
            simplifyAssignment(t);
            break;

        case 48:
        case 52:
            movePredicatesUp(t);
            break;

        case 53:
            splitConjunction(t);
            break;
            
        case 55:
            rewriteOrderBy(t);
            break;
        }
    }

    private static void rewriteOrderBy(QueryAstNode orderByStmt) {
        // Deferred order-by clauses are never rewritten.
        if(orderByStmt.deferred)
            return;
        List<QueryAstNode> orderSpecifications = new ArrayList<>(5);
        QueryAstNode orderSpec = orderByStmt.childAt(2), first = orderSpec;
        
        NameBinding var = getOrderVariable(orderSpec);
        if(var == null)
            return;

        // Collects the leading run of type-23 order specs that sort on the same variable and have
        // no childAt(2). The run stops at the first spec that differs.
        while(orderSpec != null
              && orderSpec.getType() == 23
              && var == getOrderVariable(orderSpec)
              && orderSpec.childAt(2)==null
                ) {
            orderSpecifications.add(orderSpec);
            orderSpec = orderSpec.nextSibling(); 
        }
        
        if(orderSpecifications.size()>0) {
            QueryAstNode forExpr = findOrderByTarget(orderByStmt.firstChild(), var, orderSpecifications, false) == null ? null
                : findOrderByTarget(orderByStmt.firstChild(), var, orderSpecifications, true);
            if(forExpr!=null) {
                // The matching for clause becomes the order-by's first child and is followed
                // directly by the first order spec. Its slot is reset to 0.
                orderByStmt.setFirstChild(forExpr);
                forExpr.setNextSibling(first);
                forExpr.slot=0;
            }
        }

    }

    /**
     * Intermediate function to recursively find order by clause. Without relink it is a dry run
     * that changes no clause.
     */
    private static QueryAstNode findOrderByTarget(QueryAstNode clause,
                                                      NameBinding var,
                                                      List<QueryAstNode> orderSpecifications,
                                                      boolean relink) {

        if(isOrderByTarget(clause, var, orderSpecifications))
            return clause;

        QueryAstNode child = clause.childAt(2);
        if(child==null)
            return null;

        if(child.getType() == 48 
           || child.getType() == 52) {
            QueryAstNode sub = findOrderByTarget(child, var, orderSpecifications, relink);
            if(sub!=null) {
                // An inner clause that depends on the outer clause's variables cannot be hoisted
                // above it.
                if(dependsOnClause(sub, clause)) // For clause is dependent on inner clause - do not rearrange
                    return null;
                if(!relink)
                    return sub;
                // The outer clause is relinked to sit after sub's childAt(2), taking over what
                // followed there, and sub is returned upward.
                QueryAstNode newPlace = sub.childAt(2);
                clause.firstChild().setNextSibling(newPlace.nextSibling());
                clause.setNextSibling(null);
                newPlace.setNextSibling(clause);
            }
            return sub;
        }
        return null;
    }

    /**
     * A target is a for clause (48) that binds the order variable, has no positional variable
     * or one with slot <= 0, and whose expression supports the first order spec.
     */
    private static boolean isOrderByTarget(QueryAstNode clause,
                                           NameBinding var,
                                           List<QueryAstNode> orderSpecifications) {
        return clause.getType() == 48
           && clause.leftExpr == var
           && (clause.rightExpr==null || clause.rightExpr.slot<=0)
           && supportsOrderSpecs(clause.firstChild(), var, orderSpecifications);
    }

    private static boolean dependsOnClause(QueryAstNode sub, QueryAstNode clause) {
        return containsVariableRef(sub.firstChild(), clause.leftExpr)
            || (clause.rightExpr != null && containsVariableRef(sub.firstChild(), clause.rightExpr));
    }

    private static boolean containsVariableRef(QueryAstNode ast, NameBinding var) {
        if(ast.getType() == 133 && ast.leftExpr==var)
            return true;

        for(QueryAstNode sub = ast.firstChild(); sub!=null; sub = sub.nextSibling())
            if(containsVariableRef(sub, var))
                return true;

        return false;
    }

    private static boolean supportsOrderSpecs(QueryAstNode ast,
                                              NameBinding var, // The variable bound in the for clause in the FLWOR we want to rearrange
                                              List<QueryAstNode> orderSpecs) {
        /* Check whether the predicate conditions of the step match the order specs.
           Matched conditions are marked with the 1-based index of their order spec.
           Returns true when the first order spec is matched.
        */

        HashSet<QueryAstNode> supportedOrderSpecs = new HashSet<>();
        if(ast.getType() == 6) {
            QueryAstNode pred = ast.childAt(2);
            if(pred.getType()==7) {
                NameBinding contextVar = pred.leftExpr;
                QueryAstNode cond;
                // Walks the conjunction chain through childAt(2). Each left operand, and then the
                // remaining tail, is matched against every spec.
                for(cond = pred.childAt(2); cond != null && cond.getType()==76; cond = cond.childAt(2)) {
                    for(int i=0; i<orderSpecs.size(); i++) {
                        QueryAstNode spec = orderSpecs.get(i);
                        if(matchesOrderSpec(cond.firstChild(), spec.firstChild(), contextVar, var)) {
                            supportedOrderSpecs.add(spec);
                            // Slot holds a 1-based spec index, so 0 stays free to mean unmatched.
                            cond.firstChild().slot=i+1;
                            cond.firstChild().enabled=spec.enabled;
                        }
                    }
                }
                for(int i=0; i<orderSpecs.size(); i++) {
                    QueryAstNode spec = orderSpecs.get(i);
                    if(matchesOrderSpec(cond, spec.firstChild(), contextVar, var)) {
                        supportedOrderSpecs.add(spec);
                        cond.slot=i+1;
                        cond.enabled=spec.enabled;
                    }
                }
            }
            int i;
            // Counts how many leading specs matched. Only the first needs to match for the clause
            // to qualify.
            for(i=0; i<orderSpecs.size() && supportedOrderSpecs.contains(orderSpecs.get(i)); i++)
                ;
            return i>0;
        }
        return false;
    }


    private static boolean matchesOrderSpec(QueryAstNode firstChild, QueryAstNode spec, NameBinding contextVar, NameBinding var) {
        switch(firstChild.getType()) {
        // binary operators: either operand may match
        case 29:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
            return matchesOrderSpecTree(firstChild.firstChild(), spec, contextVar, var)
                    || matchesOrderSpecTree(firstChild.childAt(2), spec, contextVar, var);
        default:
            return matchesOrderSpecTree(firstChild, spec, contextVar, var);
        }
    }


    private static boolean matchesOrderSpecTree(QueryAstNode firstChild, QueryAstNode spec, NameBinding contextVar, NameBinding var) {
        // Two missing nodes match, and one missing node never matches.
        if(firstChild==null || spec==null)
            return firstChild==spec;

        QueryAstNode left = firstChild.firstChild(), right = spec.firstChild();
        while(left!=null && right!=null) {
            if(!matchesOrderSpecTree(left, right, contextVar, var))
                return false;

            left = left.nextSibling();
            right = right.nextSibling();
        }
        // Differing child counts never match.
        if((left==null) != (right==null))
            return false;

        if(!XPathParser.sameStructure(firstChild, spec)) {
            if(firstChild.getType() == 133 
               && spec.getType() == 133) {
                // A reference to the predicate's context variable matches a reference to the for
                // variable in the order spec.
                return firstChild.leftExpr == contextVar && spec.leftExpr == var;
            }
            return false;
        }
        return true;
    }

    private static NameBinding getOrderVariable(QueryAstNode orderSpec) {
        // Takes the leftmost leaf. The spec sorts on a variable only if that leaf is a variable
        // reference.
        while(orderSpec.firstChild() != null)
            orderSpec = orderSpec.firstChild();
        if(orderSpec.getType() == 133)
            return orderSpec.leftExpr;
        return null;
    }
}
