/*
 * Matches query syntax-tree shapes by their numeric type codes and rewrites some of them in place.
 * The boolean checks test whether a path starts at a given variable binding or at the context, and
 * whether a condition compares such a path with an expression that does not depend on the variable
 * or its position. canRewritePredicate combines these checks. rewriteTree itself only calls
 * rewriteOperands. That method removes a position comparison or a bare variable reference from a
 * type-7 node, records the result in the node's opcode or type, and decrements the binding's slot.
 */
package minetra;

public class PredicateRewriter {
    
    private static boolean isLocalAxis(QueryAstNode t) {
        switch(t.getType()) {
            case 118:
            case 119:
            case 120:
                return true;
        }
        
        return false;
    }
    
    /**
     * A step matches when its first child is a local axis whose own first child is a type-133
     * variable reference. A null var accepts any variable. Otherwise the reference's binding must
     * be identical to var.
     */
    private static boolean isVariableStepTest(QueryAstNode t, NameBinding var) {
        switch(t.getType()) {
            case 28:
            case 129:
            case 130:
            case 131:
            case 132:
                QueryAstNode axis = t.firstChild();
                
                if (!isLocalAxis(axis)) {
                    return false;
                }
                
                QueryAstNode variable = axis.firstChild();
                
                if (variable.getType() != 133) {
                    return false;
                }
                
                return (var == null || var == variable.leftExpr);
        }
        
        return false;
    }
    
    public static boolean isVariableRoot(QueryAstNode t, NameBinding var) {
        // A type-7 wrapper is accepted only when its output binding's slot is not positive.
        // isContextRoot, by contrast, needs the slot to be exactly 0.
        if (t.getType() == 7) {
            if (t.outputExpr.slot > 0)
                return false;
            
            return isVariableStepTest(t.firstChild(), var);
        }
        else
            return isVariableStepTest(t, var);
    }
    
    public static boolean isContextRoot(QueryAstNode t) {
        if (t.getType() == 7)
            return (t.outputExpr.slot == 0);
        else
            return isVariableStepTest(t, null);
    }
    
    public static boolean isRewritablePath(QueryAstNode t) {
        // For a type-6 node, the second child must start at the binding that the node itself
        // stores in leftExpr.
        if (t.getType() == 6)
            return isVariableRoot(t.firstChild().nextSibling(), t.leftExpr);
        else
            return isContextRoot(t);
    }
    
    public static boolean isRewritableTest(QueryAstNode t) {
        // One type-24 node between the first child and the tested node is skipped. The type-53
        // node must not reference rightExpr, if one is set.
        if (t.getType() == 48) {
            QueryAstNode secondChild = t.firstChild().nextSibling();
            
            if (secondChild.getType() == 24)
                secondChild = secondChild.nextSibling();
            
            return (secondChild.getType() == 53 && (t.rightExpr == null || 
                        !FlworOptimizer.referencesVariable(secondChild, t.rightExpr)));
        }
        else
            return isRewritablePath(t);
    }
    
    /**
     * Checks a nested chain of type-6 nodes. The innermost steps must start at var, and each later
     * step must start at the binding declared by the type-6 node that encloses it. For example, in
     * a type-6 node with leftExpr b, the first child must chain from var and the second must be
     * rooted at b.
     */
    public static boolean isVariableChain(QueryAstNode t, NameBinding var) {
        switch(t.getType()) {
            case 6:
                QueryAstNode steps = t.firstChild();
                NameBinding nextVar = t.leftExpr;
                
                return (isVariableChain(steps, var) &&
                    isVariableRoot(steps.nextSibling(), nextVar));
            default:
                return isVariableRoot(t, var);
        }
    }
    
    /**
     * Accepts three shapes that all refer to var: a local-axis step over var, a bare var
     * reference, or a type-116 node whose first child is a var reference.
     */
    private static boolean isVariableSelfTest(QueryAstNode t, NameBinding var) {
        switch(t.getType()) {
            case 28:
            case 131:
                QueryAstNode child = t.firstChild();
                
                if (!isLocalAxis(child))
                    return false; 

                QueryAstNode c = child.firstChild();

                return (c.getType() == 133 && c.leftExpr == var);
            case 133:
                return (t.leftExpr == var);
            case 116:
                QueryAstNode attr = t.firstChild();
                return (attr.getType() == 133 && attr.leftExpr == var);
        }
        
        return false;
    }
    
    /**
     * Like isVariableChain, but the last step must be a self test rather than a root test. A
     * type-21 node also qualifies when its first child refers to var and its second child has type
     * 30 or 4.
     */
    private static boolean isVariableChainTail(QueryAstNode t, NameBinding var) {
        switch(t.getType()) {
            case 6:
                QueryAstNode steps = t.firstChild();
                NameBinding nextVar = t.leftExpr;
                
                return (isVariableChain(steps, var) &&
                    isVariableSelfTest(steps.nextSibling(), nextVar));
            case 21:
                QueryAstNode node = t.firstChild();

                if (node.getType() == 133 && node.leftExpr == var) {
                    QueryAstNode key = node.nextSibling();
                    int keytype = key.getType();
                    
                    return (keytype == 30 || keytype == 4);
                }
                
                return false;
        }
        
        return isVariableSelfTest(t, var);
    }

    /**
     * Types 14 and 116 are decided directly. For the other accepted types, the code picks the path
     * operand and the compared operand, and then applies the shared checks below.
     */
    public static boolean canRewritePredicate(QueryAstNode cond, 
            NameBinding var, NameBinding position, boolean backward) {
        QueryAstNode expr;
        QueryAstNode path;
        
        switch(cond.getType()) {
            case 14:
                return canRewritePredicate(cond.firstChild(), var, 
                            position, backward);
            case 116:
                return (cond.firstChild().getType() == 133 &&
                    cond.firstChild().leftExpr == var);
            case 29:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 88:
            case 89:
            case 90:
            case 91:
                // With backward set, the operands are read in reverse, so the compared expression
                // comes first and the path second.
                if (backward) {
                    expr = cond.firstChild();
                    path = expr.nextSibling();
                }
                else {
                    path = cond.firstChild();
                    expr = path.nextSibling();
                }
                break;
            // Type 19 and the starts-with call are accepted only in forward order.
            case 19:
                if (backward)
                    return false;
                
                path = cond.firstChild();
                expr = path.nextSibling();
                break;
            case 146:
                ExpandedName qname = cond.qname;
                
                if (!"http://www.w3.org/2003/05/xpath-functions".equals(qname.getUri()) ||
                        !"starts-with".equals(qname.getLocalPart())) {
                    return false;
                }
                
                if (backward)
                    return false;
                
                path = cond.firstChild();
                
                // starts-with must have exactly two arguments. A missing or a third argument
                // rejects the rewrite.
                if ((expr = path.nextSibling()) == null || expr.nextSibling() != null)
                    return false;
                
                break;
            default:
                return false;
        }
        
        // The compared expression must depend neither on the variable nor
        // on its position
        
        if (FlworOptimizer.referencesVariable(expr, var) ||
                (position != null && FlworOptimizer.referencesVariable(expr, position))) {
            return false;
        }
        
        // After the compared expression passes, only the shape of the path decides the answer.
        return isVariableChainTail(path, var);
    }
    
    private static void rewriteOperands(QueryAstNode t) {
        // The condition is always the second child of the type-7 node. Types not listed in the
        // switch leave the node unchanged.
        QueryAstNode cond = t.firstChild().nextSibling();
        NameBinding var;
        int condtype;
        
        switch (condtype = cond.getType()) {
            case 82:
            case 83:
            case 88:
            case 89:
                QueryAstNode position = cond.firstChild();
                    
                // The comparison's left operand must be a direct reference to the node's input
                // binding. Otherwise nothing is changed.
                if (position.getType() != 133)
                    return;
                
                var = position.leftExpr;

                if (var != t.inputExpr)
                    return;
                
                QueryAstNode expr = position.nextSibling();

                // Puts the comparison's right operand in place of the whole condition, so the node
                // keeps only the value compared against the position.
                t.firstChild().setNextSibling(expr);
                
                // The slot is decremented once for each removed reference, which keeps its count
                // in step with the references left in the tree.
                --var.slot;
                
                // Each of the four comparison types is recorded as its own opcode, from 1 to 4.
                // These opcodes tell later code which comparison was removed.
                switch(condtype) {
                    case 82:
                        t.opcode = 3;
                        break;
                    case 83:
                        t.opcode = 4;
                        break;
                    case 88:
                        t.opcode = 1;
                        break;
                    case 89:
                        t.opcode = 2;
                        break;
                }
                break;
            case 133:
                var = cond.leftExpr;
                
                if (var != t.outputExpr)
                    return;
                
                // A condition that is just the output binding is removed completely, and the node
                // becomes type 8 with a single child.
                t.setType(8);
                t.firstChild().setNextSibling(null);
                
                --var.slot;
        }
    }

    /** rewriteTree, under the name QueryCompiler uses. */
    public static void rewritePredicates(QueryAstNode t) {
        rewriteTree(t);
    }

    /** Rewrites all matching predicate nodes of the tree, children first. */
    public static void rewriteTree(QueryAstNode t) {
        // Post-order traversal: nested nodes are rewritten before their parent. Rewriting a child
        // changes only that child's own children, so walking the sibling links here is not
        // disturbed.
        for (QueryAstNode c = t.firstChild(); c != null; c = c.nextSibling()) {
            rewriteTree(c);
        }
        
        if (t.getType() == 7) {
            rewriteOperands(t);
        }
    }
    
}
