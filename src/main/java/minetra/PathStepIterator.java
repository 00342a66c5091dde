package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * A path iterator which handles a chain of simple path steps in a single walk over the
 * subtree below the match top.
 */
public final class PathStepIterator
{
    private final PathIterator result;
    private final XPathStep matchRoot;
    private final XPathValue matchTop;
    private XPathValue current;

    /**
     * matchSteps, matchLevels and matchPositions are parallel stacks of matchCount entries. They
     * hold the step still to match, the depth it was recorded at, and how many nodes its predicate
     * has seen. A null step marks a completed chain.
     */
    private int depth;
    private int matchCount;
    private XPathStep[] matchSteps = new XPathStep[2];
    private int[] matchLevels = new int[2];
    private int[] matchPositions = new int[2];

    public PathStepIterator(PathIterator result, XPathStep matchRoot, XPathValue matchTop)
    {
        this.result = result;
        this.matchRoot = matchRoot;
        this.matchTop = matchTop;
    }

    /**
     * DOM node type codes: 1 element, 2 attribute, 3 text, 4 CDATA, 7 processing instruction, 8
     * comment, 9 document. A type 5 test matches only on axis 20; otherwise it falls through to
     * error 3900, as unknown types do.
     */
    private boolean matchesNode(XPathStep step)
    {
        switch( step.nodeTestType )
        {
        case 0 :
            return (current.getNodeType() == 1) && step.getMatcher(result).matchesElement(current.asInternalNode());

        case 1 :
            return current.isNode();

        case 2 :
        {
            int nodetype = current.getNodeType();
            return (nodetype == 3) || (nodetype == 4);
        }

        case 3 :
            return (current.getNodeType() == 8);

        case 4 :
            return (current.getNodeType() == 7) &&
                ((step.nameTest == null) || step.nameTest.getLocalPart().equals(((ProcessingInstruction) current.asInternalNode()).getTarget()));
        
        case 5:
            if (step.axis == 20) {
                return true;
            }
            break;
        case 8: // attribute
            return current.getNodeType() == 2 && step.getMatcher(result).matchesAttribute(
                (Node) current.asInternalNode());
        case 9:
            if( current.getNodeType() != Node.DOCUMENT_NODE ) 
            {
                return false;
            }
            
            // A document with no document element matches nothing.
            Element elt = ((Document)current.asInternalNode()).getDocumentElement();
            if( elt == null )
            {
                return false;
            }
            
            return step.getMatcher(result).matchesElement(elt);
        default:
            break;
        }

        throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unknown nodetest type: " + step.nodeTestType);
    }

    /**
     * Evaluates the predicate of the given match, if any, for the node that the iterator is
     * currently at.
     */
    private boolean matchesPredicate(int match)
    {
        XPathStep step = matchSteps[match];
        XPathStep prednode = step.right;

        // Positions count only nodes that already passed matchesNode, because callers test that
        // first; the first such node gets position 1.
        if( prednode != null )
        {
            // The position on which the predicate is currently being evaluated
            int contextPosition = (++matchPositions[match]);
            return result.matchesPredicate(prednode, current, contextPosition);
        }

        return true;
    }

    /**
     * Records the step as a match at the current depth.
     */
    private void addMatch(XPathStep step)
    {
        // Scanning stops at the first entry from a lower depth, so only this depth is checked. A
        // step already recorded there with no positions counted is not pushed twice.
        int match = matchCount;

        for( int i = match - 1; i >= 0; i-- )
        {
            if( matchLevels[i] != depth )
            {
                break;
            }
            if( (matchSteps[i] == step) && (matchPositions[i] == 0) )
            {
                // this match is already been done
                return;
            }
        }

        // if out of room, alloc new array with twice as much room
        if( match == matchSteps.length )
        {
            // The three stacks double together, e.g. from 2 to 4, so they keep the same length.
            int oldlen = match;
            int len = oldlen * 2;

            XPathStep[] newmatches = new XPathStep[len];
            System.arraycopy(matchSteps, 0, newmatches, 0, oldlen);
            matchSteps = newmatches;

            int[] newlevels = new int[len];
            System.arraycopy(matchLevels, 0, newlevels, 0, oldlen);
            matchLevels = newlevels;

            int[] newpositions = new int[len];
            System.arraycopy(matchPositions, 0, newpositions, 0, oldlen);
            matchPositions = newpositions;
        }

        matchSteps[match] = step;
        matchLevels[match] = depth;
        matchPositions[match] = 0;
        matchCount++;

        // An axis 3 step is also tried on the node where it was recorded, and on success its next
        // step is recorded at once.
        if( (step != null) && (step.axis == 3) && matchesNode(step) &&
            matchesPredicate(match) )
        {
            // The step also matches the current node, so match its next step directly
            addMatch(step.left);
        }
    }

    /**
     * Tests all listed matches against the current node.
     */
    private void updateMatches()
    {
        // The count is taken first, so matches pushed during this pass are not tested again
        // against the same node.
        int oldnmatch = matchCount;

        for( int i = 0; i < oldnmatch; i++ )
        {
            XPathStep step = matchSteps[i];

            // Axis 1 steps apply only one level below where they were recorded; other steps apply
            // at any depth beneath.
            if( (step != null) && ((step.axis != 1) || (matchLevels[i] == depth - 1)) &&
                matchesNode(step) && matchesPredicate(i) )
            {
                addMatch(step.left);
            }
        }
    }

    /**
     * Returns true if none of the listed matches that apply at the given level can match
     * further nodes, so the walk need not continue there.
     */
    private boolean hasNoPendingMatches(int level)
    {
        // True when no step applies, or when every applicable step has a positional predicate
        // whose position is already reached. Any other step keeps the walk going.
        int oldnmatch = matchCount;

        for( int i = 0; i < oldnmatch; i++ )
        {
            XPathStep step = matchSteps[i];

            if( (step != null) && ((step.axis != 1) || (matchLevels[i] == level)) )
            {
                XPathStep prednode = step.right;

                if( (prednode == null) || (prednode.axis != 4) ||
                    !prednode.wrapped || prednode.negated )
                {
                    return false;
                }

                // position() is used in this predicate; continue if not yet
                // done with positions for this step
                ValueSequence pred = prednode.getNodes(result);

                if( (pred.position == -1) || (matchPositions[i] < pred.position) )
                {
                    // not positional predicate, or not yet done, can't stop child walking
                    return false; 
                }
            }
        }

        return true;
    }

    private void reset()
    {
        this.current = matchTop;
        addMatch(matchRoot);
    }

    private boolean moveToChild()
    {
        // Tries to move to the first child making it current and testing it
        if( hasNoPendingMatches(depth) )
        {
            return false;
        }

        XPathValue child = current.getFirstChild();

        if( child == null )
        {
            return false;
        }

        current = child;
        // depth is raised before updateMatches so that axis 1 steps recorded at the parent level
        // see depth - 1.
        depth++;
        updateMatches();
        return true;
    }

    private boolean moveToSibling()
    {
        // Tries to move to the next sibling making it current and testing it
        while( (matchCount > 0) && (matchLevels[matchCount - 1] == depth) )
        {
            matchCount--;
        }

        if( hasNoPendingMatches(depth - 1) )
        {
            return false;
        }

        XPathValue sibling = current.getNextSiblingImpl();

        if( sibling == null )
        {
            return false;
        }

        current = sibling;
        updateMatches();
        return true;
    }

    private void moveToParent()
    {
        // Moves back to the parent making it current
        XPathValue parent = current.getParentNode();

        // Matches of the level being left were already popped by the failed moveToSibling.
        current = parent;
        
        depth--;
    }

    private void step()
    {
        // A null current starts the walk at matchTop, with matchRoot as its only match.
        if( current == null ) 
        {
            reset();
            return;
        }
        
        if( moveToChild() )
        {
            return;
        }

        // The walk never leaves the subtree of matchTop; climbing back to it ends the walk.
        while( current != matchTop && !current.equals(matchTop) )
        {
            if( moveToSibling() )
            {
                return;
            }

            moveToParent();
        }

        current = null;
    }

    private boolean hasPendingNullMatch()
    {
        // A null step at the current depth means the whole chain matched this node.
        int i = matchCount - 1;

        while( (i >= 0) && (matchLevels[i] == depth) )
        {
            if( matchSteps[i] == null )
            {
                return true;
            }

            i--;
        }

        return false;
    }

    /**
     * Tries to advance to the next node.
     */
    public XPathValue nextNode()
    {
        // Keeps stepping until a node completes the chain, or returns null when the walk ends.
        do
        {
            step();
        }
        while( (current != null) && !hasPendingNullMatch() );
        return current;
    }
}
