/*
 * Finds for clauses (type 48) whose first child is a type-18 node and that have no positional
 * variable, and rewrites them in place into type-17 "group by" nodes. rewriteTree walks the whole
 * tree; for each candidate it sets the shared forClause, boundPaths and log fields and then calls
 * rewriteNode. rewriteNode searches the clause body for either a nested clause whose where part
 * compares the loop variable with the grouped path, or a filtered path step that does the same.
 * Both cases rely on matchesExpression, which compares subtrees structurally and resolves
 * variables through boundPaths, and on invertPath, which reverses a chain of path steps using
 * revertAxis.
 */
package minetra;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;


public class GroupByRewriter {
	
    /**
     * Debug stream for the current candidate; logRewrite prints only when it is non-null.
     */
    private PrintStream log;
    
    /**
     * The candidate clause currently being rewritten. rewriteTree sets it, and tryRewriteWhere or
     * buildGroupedFor modify it in place.
     */
    public QueryAstNode forClause;
    
    /**
     * Maps the variable of each nested clause met during the search to the path it is bound to, so
     * a later reference to that variable matches the path itself. Replaced with an empty map for
     * each candidate.
     */
    public Map<NameBinding, QueryAstNode> boundPaths;
    
    /**
     * A type-48 node must have a first child here, or firstChild() is dereferenced as null. A for
     * clause with a positional variable (its rightExpr) is no candidate: the group takes that slot.
     */
    public static boolean isGroupCandidate(QueryAstNode ast) {
        return (ast.getType() == 48 && ast.firstChild().getType() == 18 && ast.rightExpr == null);
    }
    
    public void rewriteTree(QueryAstNode ast) {
        
        if (ast == null) return;
        
        // nodeSource is the first child of the type-18 node, the path whose values are grouped.
        // The search starts at the sibling after that node and looks for the clause's own variable
        // (leftExpr).
        if (isGroupCandidate(ast)) {
            
            forClause = ast; boundPaths = new HashMap<NameBinding, QueryAstNode>();
            
            log = DebugOptions.getOutputStream(forClause.getSetting(), 1);
            
            QueryAstNode nodeSource = ast.firstChild().firstChild();
            QueryAstNode nextAST = ast.firstChild().nextSibling();
            
            rewriteNode(nextAST, ast.leftExpr, nodeSource);
        }
        
        // Children are visited after any rewrite of this node, so the recursion walks the
        // rewritten children and also handles nested candidates.
        for (QueryAstNode t = ast.firstChild(); t != null; t = t.nextSibling()) {
            rewriteTree(t);
        }
    }
    
    /**
     * Searches currentNode, then its first child, then its next sibling, depth first, and returns
     * true at the first successful rewrite. groupie is the outer loop variable, and reference is
     * the path it takes its values from.
     */
    public boolean rewriteNode(QueryAstNode currentNode, NameBinding groupie, 
            QueryAstNode reference) {
        
        if (currentNode.getType() == 48) {
            
            
            QueryAstNode boundPath = currentNode.firstChild();
            
            // rest is the step of reference whose input matches this clause's bound path. Without
            // such a step there is nothing to group on.
            QueryAstNode rest= findParentStep(reference, boundPath);
            
            if (rest != null) {
                
                // Recorded even when no rewrite follows, so later matches can see through this
                // variable.
                boundPaths.put(currentNode.leftExpr, boundPath); 
                
                // A positional variable would count within a group, not within the bound path.
                QueryAstNode wherePart = boundPath.nextSibling();
                if (wherePart != null && wherePart.getType() == 53 && currentNode.rightExpr == null) {
                    
                    // A chain of type-76 nodes is walked by taking each first child as a condition
                    // and continuing with its sibling; the last non-76 node is the final
                    // condition. For 76(a, 76(b, c)), the conditions tried are a, b and c.
                    QueryAstNode parent = wherePart.firstChild();
                    
                    QueryAstNode condition = null;
                    while (parent != null) {
                        
                        if (parent.getType() == 76) {
                            condition = parent.firstChild();
                            parent = condition.nextSibling();
                        } else {
                            condition = parent;
                            parent = null;
                        }
                        
                        if (tryRewriteWhere(currentNode, groupie, reference, boundPath, rest, condition)) {
                            
                            // The matched condition becomes a childless type-181 node with text
                            // "1", so the where part keeps its shape while that test is dropped.
                            condition.setType(181);
                            condition.setText("1");
                            condition.removeChildren();
                            return true;
                        }
                    }
                }
            }
        } else if (currentNode.getType() == 6) {
            
            // The second child of the type-7 node is the condition, and its first child must match
            // the step found in reference.
            QueryAstNode nodesource = currentNode.firstChild();
            QueryAstNode predicate = nodesource.nextSibling();
            if (predicate.getType() == 7) {
                
                QueryAstNode condition = predicate.childAt(2);
                if (condition.getType() == 29) {
                    
                    // firstUnequal is the step of reference whose input matches this path's input.
                    // Its second child must match the predicate's first child, so this path
                    // selects the same nodes as reference.
                    QueryAstNode firstUnequal = findParentStep(reference, nodesource);
                    if (firstUnequal != null && matchesExpression(firstUnequal.childAt(2), predicate.firstChild(), null)) {
                        
                        
                        QueryAstNode leftOp = condition.firstChild();
                        QueryAstNode rightOp = leftOp.nextSibling();
                        
                        // One operand must be a type-133 reference to groupie, and the other must
                        // match reference, where a step whose input is firstUnequal may stand for
                        // a type-28 node.
                        if ((leftOp.getType() == 133 && leftOp.leftExpr == groupie && matchesExpression(reference, rightOp, firstUnequal))
                            || (rightOp.getType() == 133 && rightOp.leftExpr == groupie && matchesExpression(reference, leftOp, firstUnequal))) {
                            
                            logRewrite();
                            QueryAstNode groupedFetch = buildGroupedFor(forClause, forClause.firstChild().firstChild(), firstUnequal);
                            if (groupedFetch != null) {
                                // The filtered path is overwritten with the group fetch. When
                                // inversion fails, buildGroupedFor returns null and this node
                                // stays as it was.
                                currentNode.copyFrom(groupedFetch);
                                return true;
                            }
                        }
                    }
                    
                }
            }
        }
        
        if (currentNode.firstChild() != null && rewriteNode(currentNode.firstChild(), groupie, reference)) {
            return true;
        }
        
        if (currentNode.nextSibling() != null && rewriteNode(currentNode.nextSibling(), groupie, reference)) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Turns forClause into a group-by using one condition from the where part of groupedForClause.
     * Returns false without touching the tree when the condition does not fit or the path cannot
     * be inverted.
     */
    private boolean tryRewriteWhere(QueryAstNode groupedForClause, NameBinding groupie, 
            QueryAstNode reference, QueryAstNode boundPath, QueryAstNode rest,
            QueryAstNode condition) {
        
        if (condition.getType() == 29) {
            
            QueryAstNode leftOp = condition.firstChild();
            QueryAstNode rightOp = leftOp.nextSibling();
           
           
            // One operand refers to groupie, and the other matches reference with no context-item
            // substitute.
            if ((rightOp.getType() == 133 && rightOp.leftExpr == groupie && matchesExpression(leftOp, reference, null))
                    || (leftOp.getType() == 133 &&  leftOp.leftExpr == groupie &&  matchesExpression(rightOp, reference, null))) {
               
                logRewrite();
                
              
                
                QueryAstNode groupieNode = new QueryAstNode(forClause.getSetting(), 133, "node of groupie");
                groupieNode.leftExpr = new NameBinding(new ExpandedName("", "", "groupie node variable"), true, false);
                // slot is incremented once for each node built here that carries this binding:
                // this one, which invertPath places into the reversed path, and the copy given to
                // the type-18 node below.
                groupieNode.leftExpr.slot++;
                
                // Inverted before anything is modified, so a null result leaves forClause
                // untouched.
                QueryAstNode reverted = invertPath(reference.firstChild(), rest.firstChild(), groupieNode);
                if (reverted == null) {
                    return false;
                }
                
                forClause.setType(17);
                forClause.setText("group by");
                
                // Both are saved first because setFirstChild below replaces the child chain
                // through which they are reached.
                QueryAstNode origDVCall = forClause.firstChild();
                QueryAstNode origReturnTree = forClause.childAt(2);
                
                // The new child order is reference, the reversed path, the type-18 node now
                // applied to the groupie node, then the original return tree. rightExpr holds the
                // groupie variable.
                forClause.setFirstChild(reference);
                forClause.rightExpr = groupieNode.leftExpr;
                forClause.addChild(reverted);
                
                origDVCall.setFirstChild(groupieNode.copy());
                // Cutting the old sibling link keeps addChild from carrying the former children
                // along.
                origDVCall.setNextSibling(null);
                groupieNode.leftExpr.slot++;
                
                forClause.addChild(origDVCall);
                forClause.addChild(origReturnTree);
                
                NameBinding groupVar = new NameBinding(new ExpandedName("", "", "group var"), false, false);
                
                QueryAstNode groupFetch = new QueryAstNode(groupedForClause.getSetting(), 133, "group fetch");
                groupFetch.leftExpr = groupVar;
                groupFetch.leftExpr.slot++;
                
                // The group variable becomes the clause's input binding, and the nested clause
                // reads it through groupFetch.
                forClause.inputExpr = groupVar;
                
                // The group fetch becomes the first child, followed by what was the second (childAt
                // counts from 1): the where part, which holds the return. Only the old first child
                // drops out of groupedForClause.
                groupFetch.setNextSibling(groupedForClause.childAt(2));
                groupedForClause.setFirstChild(groupFetch);
                
                return true;
            }
        }
        
        return false;
    }
    
    private void logRewrite() {
        if (log != null) {
            log.println("Detected group by equivalent clause, rewriting query.");
        }
    }
    
    
    /**
     * Rebuilds forNode into a type-17 node for the filtered-path case. Its children become
     * pathToGroupie, the path inverted from it up to pathToGrouped, a new distinct-values node on
     * the groupie variable, and the saved return clause. Returns a reference to a new
     * grouped-fetch variable for the caller to put in place of the filtered path. Returns null
     * when inversion fails, before forNode is touched.
     */
    private QueryAstNode buildGroupedFor(QueryAstNode forNode, QueryAstNode pathToGroupie,
            QueryAstNode pathToGrouped) {
        
        // Read before setFirstChild rebuilds the child chain.
        QueryAstNode returnClause = forNode.childAt(2);
        
        QueryAstNode groupieVar = new QueryAstNode(pathToGroupie.getSetting(), 133, "groupie var");
        groupieVar.leftExpr = new NameBinding(new ExpandedName("", "", "groupie var"), true, false);
        
        QueryAstNode invertedSteps = invertPath(pathToGroupie.firstChild(), pathToGrouped, groupieVar);
        
        if (invertedSteps == null) return null;

        forNode.setType(17);
        forNode.setFirstChild(pathToGroupie);
        forNode.addChild(invertedSteps);
        
        QueryAstNode dvCall = new QueryAstNode(pathToGroupie.getSetting(), 18, "distinct-values");
        dvCall.qname = new ExpandedName("", "http://www.w3.org/2003/05/xpath-functions", "distinct-values");
        dvCall.setFirstChild(groupieVar.copy());
        
        forNode.addChild(dvCall);
        forNode.addChild(returnClause);
        
        QueryAstNode groupedRetrieval = new QueryAstNode(pathToGroupie.getSetting(), 133, "grouped fetch");
        groupedRetrieval.leftExpr = new NameBinding(new ExpandedName("", "", "grouped fetch"), false, false);
        
        // rightExpr holds the groupie variable and inputExpr the grouped-fetch variable; each slot
        // is incremented once.
        forNode.rightExpr = groupieVar.leftExpr; forNode.rightExpr.slot++;
        forNode.inputExpr = groupedRetrieval.leftExpr; forNode.inputExpr.slot++;
        
        return groupedRetrieval;
    }
    
    /**
     * Walks down the first-child chain of haystack and returns the node whose first child matches
     * needle; haystack itself is never compared. For C over B over A, a needle equal to A returns
     * B. Returns null when nothing matches.
     */
    public QueryAstNode findParentStep(QueryAstNode haystack, QueryAstNode needle) {
        QueryAstNode currentHaystack = haystack;
        
        while ((currentHaystack = haystack.firstChild()) != null) {
            if (matchesExpression(currentHaystack, needle, null)) return haystack;
            haystack = currentHaystack;
        }
        
        return null;
    }
    
    /**
     * Two nulls match and one null does not. A node that nodesEqual rejects can still match in two
     * ways. A variable reference registered in boundPaths is replaced by its bound path. A path
     * step whose input is contextItemSubstitute is compared through its second child against a
     * type-28 node. These fallbacks decide the result without looking at children.
     */
    private boolean matchesExpression(QueryAstNode first, QueryAstNode second, QueryAstNode contextItemSubstitute) {
        
        if (first == null ^ second == null) return false;
        else if (first == null) return true;        
        
        boolean equal = XPathParser.nodesEqual(first, second);
        
        if (!equal) {
            
            if (first.getType() == 133) {
                if (boundPaths.containsKey(first.leftExpr)) {
                    equal = matchesExpression(boundPaths.get(first.leftExpr), second, contextItemSubstitute);
                }
            } else if (first.getType() == 6 &&
                    second.getType() == 28 &&
                    first.firstChild() == contextItemSubstitute) {
                
                equal = matchesExpression(first.childAt(2), second, contextItemSubstitute);
            }
            
            return equal;
        }
         
        // Nodes that nodesEqual accepts still need children that match pairwise in order, and both
        // child lists must end together, so an extra child on either side gives false.
        QueryAstNode aChild = first.firstChild();
        QueryAstNode bChild = second.firstChild();

        while ((aChild == null ^ bChild == null) == false) {
            if (aChild == null) return true;
            
            equal = matchesExpression(aChild, bChild, contextItemSubstitute);
            
            if (!equal) return false;
                        
            aChild = aChild.nextSibling();
            bChild = bChild.nextSibling();
        }
        
        return false;
    }
    
    /**
     * Builds the reverse of pathSteps, from its outermost step down to upTo, with upToReplacement
     * as the input of the innermost new step. The IllegalArgumentException thrown for a non-path
     * node or an irreversible axis becomes null.
     */
    public QueryAstNode invertPath(QueryAstNode pathSteps, QueryAstNode upTo, QueryAstNode upToReplacement) {
        try {

            QueryAstNode invertedAST = new QueryAstNode(pathSteps.getSetting(), 6, "inv root");
            
            QueryAstNode lastStep = invertSteps(pathSteps, upTo, invertedAST);
            lastStep.insertFirstChild(upToReplacement);
            
            return invertedAST;
            
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }
    
    /**
     * Recurses down the first-child chain to upTo, whose test is filled into invertedAST. On the
     * way back, each outer step gets a new node inserted as first child of the one before, so the
     * order flips. For C over B over upTo A, the result has A's test at the root, B's below it and
     * C's innermost, and that innermost node is returned.
     */
    private QueryAstNode invertSteps(QueryAstNode pathSteps, QueryAstNode upTo, QueryAstNode invertedAST) {
                
        if (pathSteps.getType() != 6) {
            throw new IllegalArgumentException("not a pathstep");
        }
        
        QueryAstNode returnAST = null;
        
        if (pathSteps != upTo) {
            QueryAstNode parent = invertSteps(pathSteps.firstChild(), upTo, invertedAST);
            returnAST = new QueryAstNode(pathSteps.getSetting(), 6, "reverted");
            parent.insertFirstChild(returnAST);
        } else {
            returnAST = invertedAST;
        }
        
        // Each new step binds the context item. Its copied name test gets an axis from revertAxis
        // and reads its input through a context-item fetch whose slot is incremented.
        returnAST.leftExpr = new NameBinding(XPathParser.contextItemName, true, false);
        
        QueryAstNode nametest = pathSteps.childAt(2).copy();
        returnAST.addChild(nametest);
        
        QueryAstNode axisstep = nametest.firstChild().copy();
        
        axisstep.setType(revertAxis(axisstep.getType()));
        nametest.setFirstChild(axisstep);
        
        QueryAstNode contextFetch = new QueryAstNode(axisstep.getSetting(), 133, "%$");
        contextFetch.leftExpr = returnAST.leftExpr;
        contextFetch.leftExpr.slot++;
        
        axisstep.setFirstChild(contextFetch);
        
        return returnAST;
    }
    
    // Maps an axis token type to the axis that walks the same step backwards.
    public static int revertAxis(int currAxis) {
        // 116 and 118 both map to 121, but 121 maps back only to 118. Types outside the list are
        // returned unchanged.
        switch (currAxis) {
            case 116:
            case 118: return 121;
            case 119: return 122;
            case 120: return 123;
            case 121: return 118;
            case 122: return 119;
            case 123: return 120;
            // invertPath catches this exception and returns null, so the rewrite is dropped.
            case 124:
            case 125:
            case 126:
            case 127: 
                throw new IllegalArgumentException("Cannot revert following/preceding axis");
            default: return currAxis;
        }
    }
}
