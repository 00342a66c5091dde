/*
 * Holds one node of a tree of path steps. The axis and nodeTest codes pick the kind of step, left
 * links the following step and right the predicate, and the public fields carry index, iterator
 * and evaluation state. optimizeStep rewrites a tree in place, working bottom-up, and print
 * renders it as text through printStep, printAxis, printPredicate and printNodeTest. The axis
 * codes read as printStep shows: 1 an index or root step, 2 to 5 self, parent, ancestor and
 * ancestor-or-self, 6 a function step, 7 an "and" of two branches, 8 owner-document, and 9 and 10
 * "in" and "not in" tests.
 */
package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.io.PrintStream;
import java.util.HashSet;

/**
 * a PathStep node used in building a syntax tree for XPath evaluation
 */
 public final class PathStepNode {
    /**
     * the axis
     */
    public short axis;

    /**
     * the node test
     */
    public short nodeTest;

    public String name;

    /**
     * the matcher, printed for name tests
     */
    public ExpandedName.Matcher matcher;

    /**
     * Printed through XPathStep.printStep when the axis is 6.
     */
    public XPathStep function;

    public XPathValue expression;

    /**
     * the index for index paths
     */
    public BaseIndex index;

    /**
     * an iterator over index keys
     */
    public MinetraIndexKeyIteratorIf indexKeyIterator;

    public KeyTupleIterator sequence;
    
    public MinetraNodeIteratorIf nodeIterator;
    
    /** the following step */
    public PathStepNode left;
    
    /** the predicate */
    public PathStepNode right;
    
    public Object cachedValue;
    
    public int position;
    
    public HashSet<XPathValue> seenValues;

    public boolean flagK;
    
    public boolean flagL;
    
    public boolean flagM;

    public boolean found;

	public boolean flagN;
	
	public boolean flagU;


    /**
     * True for an index step, or for self, parent, ancestor and ancestor-or-self when the node
     * test is 1, the name test printed through matcher. optimizeStep checks this on the previous
     * step before it rewrites or removes ancestor and parent steps.
     */
    private boolean isSimpleStep() {
        switch(axis) {
        case 1: return true;
        case 2:
        case 3:
        case 4:
        case 5:
            return nodeTest == 1;
        default:
            return false;
        }
    }
    
    /**
     * Simplifies the step tree below the given node: on the main branch, document()
     * tests on the ancestor axes become owner-document steps; outside it, predicate
     * steps without continuation or predicate of their own are removed.
     * 
     * @param previous the last axis step above the node
     * @param grandparent
     * @param parent
     * @param node
     * @param mainBranch 
     */
    public static void optimizeStep(PathStepNode previous, PathStepNode grandparent, PathStepNode parent,
            PathStepNode node, boolean mainBranch) {
        // A null node ends the recursion, so callers pass left and right links without checking
        // them.
        if (node == null) return;
        
        // Children are optimized before the node itself. Axis steps pass themselves as previous
        // and parent, keep the branch flag for the continuation and clear it for the predicate. An
        // "and" node passes the previous step through and returns without being rewritten. "in"
        // and "not in" nodes start a fresh main branch below them with no previous, parent or
        // grandparent.
        switch (node.axis) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                optimizeStep(node,parent,node,node.left,mainBranch);
                optimizeStep(node,parent,node,node.right,false);
                break;
            case 7: 
                optimizeStep(previous,parent,node,node.left,mainBranch);
                optimizeStep(previous,parent,node,node.right,false);
                return;
            case 9:
            case 10:
                optimizeStep(null,null,null,node.left,true);
                break;
            default:
                return;
        }
        if (mainBranch) {
            nodeTestSwitch:
    		switch (node.nodeTest) {
            // A document() test on the main branch becomes an owner-document step. For ancestor
            // this happens only after a simple previous step, and the node test becomes 4; for
            // ancestor-or-self it always happens, with node test 5.
            case 0:
                switch (node.axis) {
                    case 4:
                        if (!previous.isSimpleStep()) {
                            break;
                        }
                        node.axis = 8;
                        node.nodeTest = 4;
                        break;
                    case 5:
                        node.axis = 8;
                        node.nodeTest = 5;
                        break;
                    default:
                        break;
                }
                break;
            // A node() step without a predicate whose continuation is an owner-document step is
            // bypassed by pointing the parent's continuation past it. Because children go first,
            // that continuation may have just been rewritten. Example:
            // self::node()/ancestor-or-self::document() becomes just the owner-document step.
            case 2: 
                if (node.left != null && node.left.axis == 8 && node.right == null) {
                    switch(node.axis) {
                        case 2:
                        case 5:
                            break;
                        case 3:
                        case 4:
                            // Parent and ancestor steps are kept when the owner-document step came
                            // from an ancestor test, node test 4.
                            if (node.left.nodeTest == 4) {
                                break nodeTestSwitch;
                            }
                            break;
                        // Any other axis keeps its node() step.
                        default:
                            break nodeTestSwitch;
                    }
                    parent.left = node.left;
                }
                break;
            default:
                break;
    		}
        } else { // non-mainbranch node
            if (node.left != null || node.right != null) {
                // a step with a continuation or a predicate can't be eliminated
                return;
            }
    		// A leaf predicate step is removed only in these cases: self with node(); parent with
    		// node() after a simple previous step; ancestor or ancestor-or-self with document() or
    		// node(), ancestor also needing a simple previous step. Axes not listed fall through
    		// and are removed without a further test.
    		switch(node.axis) {
            case 2:
                if (node.nodeTest != 2) return;
                
                break;
            case 3:
                if (node.nodeTest == 2 && previous.isSimpleStep()) {
                    break;
                }
                return;
            case 4:
                if (node.nodeTest != 0 && node.nodeTest != 2 || !previous.isSimpleStep()) {
                    return;
                }
                break;
            case 5:
                if (node.nodeTest != 0 && node.nodeTest != 2) {
                    return;
                }
                break;
            default:
                break;
    		}
            // yank out this node
            if (parent.axis == 7) { // the parent joins two steps, so replace it by the other one
                // The grandparent's link that held the join is redirected to the join's other
                // branch, so both the join and this node leave the tree.
                if (grandparent.left == parent) {
                    if (parent.left == node) grandparent.left = parent.right;
                    else grandparent.left = parent.left;
                } else {
                    if (parent.left == node) grandparent.right = parent.right;
                    else grandparent.right = parent.left;
                }
            } else if (parent.left == node) {
                // Otherwise only the link of the parent that held this node is cleared. Example:
                // an axis step whose predicate is a bare self::node() loses its predicate.
                parent.left = null;
            } else {
                parent.right = null;
            }
        }
    }
    
    /**
     * print a path step tree
     * 
     * @param out
     * @param fromStep
     */
    public static void print(PrintStream out, PathStepNode node, boolean fromStep) {
    	if (node == null) return;
    	node.printStep(out,fromStep);
    }

    /**
     * fromStep is true only when the node continues another step, which adds a leading '/'. Join
     * branches, predicates and the targets of "in" tests print with it false.
     */
    private void printStep(PrintStream out, boolean fromStep) {
        switch(axis) {
        case 1:
            // An index step without an index prints as "()".
            if (index == null) out.print("()");
            else out.print("index(" + index.getName()+')');
            printPredicate(out);
            print(out,left,true);
            break;
        case 2:
            printAxis(out,"self",fromStep);
            break;
        case 3:
            printAxis(out,"parent",fromStep);
            break;
        case 4:
            printAxis(out,"ancestor",fromStep);
            break;
        case 5:
            printAxis(out,"ancestor-or-self",fromStep);
            break;
        case 6:
            XPathStep.printStep(out,function,false);
            break;
        case 7:
            out.print('(');
            print(out, left,false);
            out.print(" and ");
            print(out, right,false);
            out.print(')');
            break;
        // Owner-document steps print no node test, so the codes 4 and 5 set by optimizeStep never
        // reach printNodeTest.
        case 8: 
            if (fromStep) {
                out.print('/');
            }
            out.print("owner-document(.)");
            printPredicate(out);
            print(out,left,true);
            break;
        case 9:
            out.print(". in ");
            print(out,left,false);
            break;
        case 10:
            out.print(". not in ");
            print(out,left,false);
            break;
        // Any axis code without a case, including 0, prints as UNKNOWN.
        default:
            out.print("UNKNOWN");
            break;
        }
    }

    /**
     * The predicate is printed in brackets before the continuation, matching the order printAxis
     * uses.
     */
    private void printPredicate(PrintStream out) {
        if (right != null) {
            out.print('[');
            print(out,right,false);
            out.print(']');
        }
    }

    private void printAxis(PrintStream out, String type, boolean fromStep) {
        if (fromStep) out.print('/');
        out.print(type);
        out.print("::");
        printNodeTest(out);
        printPredicate(out);
        print(out,left,true);
    }
    
    /**
     * Only axes 2 to 5 reach this. A node test code without a case prints nothing.
     */
    private void printNodeTest(PrintStream out) {
        switch(nodeTest) {
            case 0: out.print("document()"); break;
            case 2: out.print("node()"); break;
            case 1: out.print(matcher.toString()); break;
        }
    }
}
