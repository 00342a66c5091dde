/*
 * Evaluates a compiled path expression and hands its result nodes out one at a time. The
 * constructor evaluates the first step's filter to get the context nodes, computes every
 * predicate's values once into predicateStates, and picks an order mode. For each context node,
 * advanceContext takes the next item from stepIterator or walks the library tree below
 * contextRoot, and createQueryPlan turns the node's indexes into a tree of PathStepNode lookups
 * and conditions. advanceWalk then starts a PathStepIterator from each walk top, which is either a
 * node found by the plan or the context node itself. nextValue reads results through the chosen
 * order mode, and all these methods share the mutable fields currentNode, position, queryPlan,
 * currentStep and currentMatcher.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Results are produced lazily, one context node at a time. The exception is SORT_DISTINCT, whose
 * constructor gathers every result before the first call to nextValue.
 */
public final class PathIterator extends SequenceResult {
    private final PathExpression pathExpr;  // The compiled form of the Xpath expression to apply

    /**
     * Set once, by chooseOrderType in the constructor. nextValue and getFlags both switch on it,
     * so a new mode must be added to both switches.
     */
    private final short orderType;          // Ordering and duplication characteristics of this iterator
        private static final short SORT_DISTINCT = 0;           // This is the most expensive form - needs full sort and duplicate removal
        private static final short ORDERED_NONDISTINCT = 1;     // This uses a sorted result set to return results, but doesn't do duplicate removal
        private static final short DISTINCT_UNORDERED = 2;      // This one only does duplicate removal
        private static final short DISTINCT_LIMITED = 3;        // Like the previous, but only removes duplicates from query plan results
        private static final short NONDISTINCT_UNORDERED = 4;   // This one can just dump results as it finds them
        private static final short EMPTY_RESULT = 5;            // This is used for the situation where the context node sequence is empty

    /**
     * Null once the context nodes are used up. Every next* method loops on this being non-null, so
     * null is the end-of-results signal.
     */
    private XPathValue currentNode;         // Current context node in context node set
    /**
     * Counts the items taken from stepIterator. It starts at 0 and is incremented after each read,
     * so the first context node has position 1. It is only advanced when contextRoot is null.
     */
    private int position;                   // position counter for context node
    /**
     * Null when the root step carries a predicate, in which case context nodes come straight from
     * stepIterator. Otherwise it is the library from stepIterator.getLibrary(), and the context
     * nodes are readable nodes found by walking below it.
     */
    private final LibraryImpl contextRoot;         // If != null, we'll walk subtree of current node
    /**
     * Set by positionOf when the walk descends into a node of type 201. It is read when the walk
     * climbs back up, so it must always name the library the current walk node was reached
     * through.
     */
    private XPathValue walkLibrary;         // Library that holds the walk's current node
    private SequenceResult stepIterator;          // Iterator for initial filter step
    private final ValueSequence[] predicateStates;     // States for wrapped predicates
    private final ExpandedName.Matcher[] qnameMatchers; // Matchers for name tests
    /**
     * Replaced by advanceWalk for every walk top. It is set to null first, so after a failed
     * advanceWalk it stays null until the next context node starts a walk.
     */
    private PathStepIterator currentMatcher;    // Matcher on subtree for current node and first-step filters
    /**
     * Cache key for updateNamebase, so matchesAllQNames runs only when a node's namebase differs
     * from the last one seen.
     */
    private NameTable lastNamebase;         // Used to detect namebase changes
    private PathStepNode queryPlan;               // Root of query plan
    /**
     * Set to the root step when no plan exists, or by planCondition to the step whose left subtree
     * still has to be walked. printPlan and advanceWalk read its left child.
     */
    private XPathStep currentStep;          // The step whose left child will be used to find subtree matches to satisfy 'queryPlan'
    private SplayTree sortedResults;    // Contains sorted set of results if needed
    private HashSet<XPathValue> seenNodes;  // Contains all result nodes for duplicate removal if needed

    /**
     * Both holders are bound to the slots of every step in the tree, so a single holder is shared.
     * Each predicate evaluation therefore overwrites the value just before evaluating its filter.
     */
    private final ValueHolder contextNodes   = new ValueHolder(); // Holds current node when dynamic context is required
    private final ValueHolder contextPositions = new ValueHolder(); // Holds current position when dynamic context is required
    private final PrintStream debugStream;            // Is used to print info about query plan if DebugOptions say so

    /**
     * False after updateNamebase finds a namebase in which some qname matcher fails. advanceWalk
     * then skips walk tops until the check passes again.
     */
    private boolean needsNodeCheck = true;

    /**
     * True when context nodes come from a library walk, or when stepIterator reports flag bit 8.
     * It gates the sortKeyState order-width calls in buildIndexPlan.
     */
    private final boolean useIndexOrder;   // Return results in the sort order specified by indexes
    /**
     * May be null. When present, advanceLookup reports every index key it visits, and
     * buildIndexPlan records how many leading key components follow the requested order.
     */
    private final SortKeyState sortKeyState; // If there's a sort key, we'll need to keep track of which index key matched
    public static final XPathValue NAN_VALUE = new FloatValue(Float.NaN);

    /**
     * The order of the steps matters. predicateStates and qnameMatchers must exist before
     * initPredicates writes into them. Slots are bound before filters are evaluated.
     * advanceContext must load the first context node before chooseOrderType reads currentNode.
     */
    public PathIterator(
        QueryContext context, boolean ordered, PathExpression pathExpr, int numExpr, ExpandedName[] allQNames)
    {
        super(context);
        // Read before anything else, so later planning steps can consult sortKeyState.
        sortKeyState = context.takePendingInfo();
        this.pathExpr = pathExpr;
        // One state per expression id. Each step's sourceIndex indexes this array, so numExpr must
        // exceed every sourceIndex in the step tree.
        predicateStates = new ValueSequence[numExpr];
        for (int i = 0; i < predicateStates.length; i++) {
            predicateStates[i] = new ValueSequence();
        }
        // One matcher per qname. A step's matcherIndex selects its matcher from this array.
        qnameMatchers = new ExpandedName.Matcher[allQNames.length];
        for (int i = 0; i < qnameMatchers.length; i++) {
            qnameMatchers[i] = allQNames[i].matcher();
        }
        logPathExpression();
        debugStream = DebugOptions.getOutputStream(pathExpr.getSetting(), 1);

        final XPathStep root = pathExpr.getRoot();
        // Binding runs as a separate pass before initPredicates, because the filters evaluated
        // there may read the holders bound here.
        initPredicateStacks(root);
        initPredicates(root);

        // Document order is requested from the first step when it is the last step or when its
        // predicates count positions; longer paths get their order from the modes below.
        boolean needOrder = ordered && root.left == null || XPathStep.hasPredicate(root.right);
        // This iterator supplies the context nodes. Its flags also drive chooseOrderType and
        // getFlags.
        stepIterator = root.filter.evaluate(context, needOrder);
        // A predicate on the root step needs each context node's position, so those nodes must be
        // taken one by one from stepIterator rather than found by a subtree walk.
        if (XPathStep.hasPredicate(root.right)) {
            contextRoot = null;
        } else {
            contextRoot = stepIterator.getLibrary();
        }
        useIndexOrder = (contextRoot != null || (stepIterator.getFlags() & 8) != 0);
        // Loads the first context node and, if possible, its first walk. currentNode stays null
        // when no context node produces a walk.
        advanceContext();
        orderType = chooseOrderType(ordered);
        // An empty context leaves nothing to prepare. orderType is not always EMPTY_RESULT here,
        // because chooseOrderType returns NONDISTINCT_UNORDERED first for a single-step path;
        // nextUnordered still returns null, since currentNode is null.
        if (currentNode == null) {
            return;
        }
        // Every result of every context node is drained into the splay tree now, so nextValue only
        // has to remove the first entry. When the loop ends, currentNode is null.
        if (orderType == SORT_DISTINCT) {
            sortedResults = new SplayTree();
            while (currentNode != null) {
                {
                    XPathValue value;
                    while ((value = nextResult()) != null) {
                        sortedResults.add(value);
                    }
                }
                advanceContext();
            }
        } else if (orderType == DISTINCT_UNORDERED) {
            seenNodes = new HashSet<XPathValue>();
        } else {
            // Covers ORDERED_NONDISTINCT and DISTINCT_LIMITED for the first context node only.
            // nextOrdered and nextDistinctOrdered call prepareSortedResults again for each later
            // context node.
            prepareSortedResults();
        }
    }

    /**
     * Debug level 2 prints the whole expression. Nothing happens when DebugOptions gives no stream
     * for that level.
     */
    private void logPathExpression() {
        PrintStream out = DebugOptions.getOutputStream(pathExpr.getSetting(), 2);
        if (out == null) {
            return;
        }
        out.print("Path expr ");
        XPathStep.printStep(out, pathExpr.getRoot(), false);
        out.println();
    }

    /**
     * Recursive pre-order walk over both subtrees. Every step's position slot is bound to
     * contextNodes and every size slot to contextPositions.
     */
    private void initPredicateStacks(XPathStep node) {
        context.bindSlot(node.position, contextNodes);
        context.bindSlot(node.size, contextPositions);
        if (node.left != null) {
            initPredicateStacks(node.left);
        }
        if (node.right != null) {
            initPredicateStacks(node.right);
        }
    }

    /**
     * The first extra value switches the state from single-value form to list form. The old
     * singleValue becomes the list's first entry and singleValue is cleared. For example,
     * singleValue A plus B gives values [A, B] and singleValue null. testPredicateValue relies on
     * this rule to choose between the two forms.
     */
    private void addPredicateValue(ValueSequence pred, XPathValue value) {
        if (pred.values == null) {
            pred.values = new ArrayList<XPathValue>();
            pred.values.add(pred.singleValue);
            pred.singleValue = null;
        }
        pred.values.add(value);
    }

    /**
     * Runs once per step that has a filter, at construction, and stores the outcome in the step's
     * ValueSequence. Axis 4 keeps a position. Axes 8, 10, 12, 14 and 16 keep only the first value.
     * Axes 9 to 19 keep all values, or the extreme one. Axis 18 keeps one value with type 318.
     */
    private void evaluatePredicateValues(XPathStep node) {
        ValueSequence pred = predicateStates[node.sourceIndex];
        switch (node.axis) {
           case 4:
                if (node.wrapped) {
                    SequenceResult result = node.filter.evaluate(context, false);
                    // Only wrapped position predicates are evaluated here. Unwrapped ones are
                    // evaluated per node in checkPosition and matchesPredicateNode, because they
                    // may depend on the context node.
                    pred.position = result.evalPredicate(node.nodeTestType);
                }
                break;
            case 8:
            case 10:
            case 12:
            case 14:
            case 16:
            {
                SequenceResult result = node.filter.evaluate(context, false);
                XPathValue value = result.getValue();
                // 350 marks an empty result. valueTypeMatchesIndex accepts no type 350, so an
                // empty predicate sequence never leads to an index lookup.
                pred.type = (value == null) ? (short) 350 : value.getNodeKind();
                pred.singleValue = value;
                break;
            }
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            {
                SequenceResult result = node.filter.evaluate(context, false);
                XPathValue item = result.nextValue();
                        pred.singleValue = item;
                        if (item != null) {
                            short valueType = item.getNodeKind();
                            // Only the first item's kind is folded. The later items in the loop
                            // are compared by their raw getNodeKind.
                            if (valueType == 350 ||
                                valueType == 349 ||
                                valueType == 347)
                            {
                                valueType = 318;
                            }

                            // Values of differing types disable the single-value optimization
                            while ((item = result.nextValue()) != null) {
                                // Once the type is 350, every further item is appended unchanged.
                                // For example, with kinds int, string, int the second item sets
                                // 350 and starts the list, and the third item is appended as well.
                                if (valueType == 350 || item.getNodeKind() != valueType) {
                                    valueType = 350;
                                    addPredicateValue(pred, item);
                                } else {
                                    // For equal types, 9 and 19 keep every value in a list. 11
                                    // and 13 keep the largest value, 15 and 17 the smallest; a
                                    // new item replaces it only when strictly larger or smaller.
                                    switch (node.axis) {
                                        case 9:
                                        case 19:
                                            addPredicateValue(pred, item);
                                            break;
                                        case 11:
                                        case 13:
                                            // Keeping only the largest value is enough for axes 11
                                            // and 13. For example, with values 3, 7, 5 only 7 is
                                            // kept, and testPredicateValue then compares a node
                                            // against 7 alone.
                                            if (pred.singleValue.lessThan(item, null)) {
                                                pred.singleValue = item;
                                            }
                                            break;
                                        case 15:
                                        case 17:
                                            if (pred.singleValue.greaterThan(item, null)) {
                                                pred.singleValue = item;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // This type decides index use: canUseIndex passes it to
                            // valueTypeMatchesIndex, and orderedPairMatches requires both bounds
                            // of a range to have the same type.
                            pred.type = valueType;
                        } else {
                            pred.type = 350;
                        }
                        break;
                    }
            case 18: {
                SequenceResult result = node.filter.evaluate(context, false);
                XPathValue value = result.getValue();
                // The type is forced to 318 whatever the value is. Only the first value of the
                // filter result is kept.
                pred.type = 318;
                pred.singleValue = value;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pre-order over the whole step tree. Steps without a filter get no predicate state.
     */
    private void initPredicates(XPathStep node) {
        if (node.filter != null) {
            evaluatePredicateValues(node);
        }
        if (node.left != null) {
            initPredicates(node.left);
        }
        if (node.right != null) {
            initPredicates(node.right);
        }
    }


    /**
     * Values that are not nodes always pass. Every matcher is tried without stopping early, and
     * the results are combined with AND.
     */
    private boolean matchesAllQNames(XPathValue node) {
        boolean result = true;
        if (node.isNode()) {
            for (int i = 0; i < qnameMatchers.length; i++) {
                if (! qnameMatchers[i].matchesValue(node)) {
                    result = false;
                }
            }
        }
        // A mismatch is tolerated when the expression is flagged
        return (result || pathExpr.isFlagged());
    }

    // Check the type of sorting required, and whether there are any duplicates
    // to remove, and set the iterator up accordingly.

    private short chooseOrderType(boolean ordered) {
        // If there are no further steps we need no sorting and can skip
        // duplicate removal.
        if (pathExpr.getRoot().left == null && contextRoot == null) {
            // A single-step path that does not walk a library returns the stepIterator's items
            // directly. Those items are already in its own order, so no dedup is needed.
            return NONDISTINCT_UNORDERED;
        }
        if (currentNode == null) {
            return EMPTY_RESULT;
        }
        // The flags come from the first step. Only the bit tests below affect the choice: ordered
        // with all of bits 1, 2 and 4 set (value 7) gives ORDERED_NONDISTINCT, while for example
        // flags 3 give SORT_DISTINCT.
        int properties = stepIterator.getFlags();
        if (ordered) {
            if ((properties & 7) == 7) {
                return ORDERED_NONDISTINCT; // Use splay and loop over context nodes in order.
            } else {
                return SORT_DISTINCT; // Do full ordering and duplicate removal
            }
        } else {
            // Unordered with bit 1, plus either a children-only path or bit 4, only needs to
            // remove duplicates among results found by a query plan.
            if ((properties & 1) != 0 &&
                    (pathExpr.isChildrenOnly() || (properties & 4) != 0))
            {
                return DISTINCT_LIMITED;
            } else {
                return DISTINCT_UNORDERED;
            }
        }
    }

    // Compares a value against the value(s) stored for a comparison predicate.

    private boolean testPredicateValue(XPathStep predNode, XPathValue value) {
        // The values were computed once by evaluatePredicateValues. This method only compares the
        // node's value against them, without evaluating anything again.
        ValueSequence pred = predicateStates[predNode.sourceIndex];
        // Full-text matching takes its analyzer from setting 4 and uses the session. It succeeds
        // if the single value, or any listed value, matches.
        if (predNode.axis == 19) {
            String analyzerName = pathExpr.getSetting().findValue(4);
            if (pred.singleValue != null) {
                return FtsExpr.matches(value, pred.singleValue, analyzerName, predNode.ftsQuery, context.getSession());
            } else if (pred.values != null) {
                for (XPathValue predVal: pred.values) {
                    if (FtsExpr.matches(value, predVal, analyzerName, predNode.ftsQuery, context.getSession())) {
                        return true;
                    }
                }
            }
            return false;
        } else if (pred.values == null) {
            XPathValue v1 = pred.singleValue;
            if (v1 == null) {
 		return false;
	    }
            // Each axis picks the comparison that testPredicateValue uses throughout. For example,
            // axis 11 compares with lessThan and axis 10 with lessThanUncast.
            switch (predNode.axis) {
            case 8:
                return value.castEqualTo(v1, null);
            case 9:
                return value.equalTo(v1, null);
            case 10:
                return value.lessThanUncast(v1, null);
            case 11:
                return value.lessThan(v1, null);
            case 12:
                return value.notGreaterThanUncast(v1, null);
            case 13:
                return value.notGreaterThan(v1, null);
            case 14:
                return value.castGreaterThan(v1, null);
            case 15:
                return value.greaterThan(v1, null);
            case 16:
                return value.castNotLessThan(v1, null);
            case 17:
                return value.notLessThan(v1, null);
            case 18:
                // Starts-with compares the string forms. For example, a node value "abcd" matches
                // a stored "ab".
                return value.asString().startsWith(v1.asString());
            default:
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unknown predicate type: " + predNode.axis);
            }
        } else {
            // The list form is existential: the first stored value that satisfies the comparison
            // gives true. Axes 8, 10, 12, 14 and 16 do not appear here, because
            // evaluatePredicateValues never builds a list for them.
            for (XPathValue v1:pred.values) {
                boolean result;
                switch (predNode.axis) {
                case 9:
                    result = value.equalTo(v1, null);
                    break;
                case 11:
                    result = value.lessThan(v1, null);
                    break;
                case 13:
                    result = value.notGreaterThan(v1, null);
                    break;
                case 15:
                    result = value.greaterThan(v1, null);
                    break;
                case 17:
                    result = value.notLessThan(v1, null);
                    break;
                case 18:
                    result = v1 != null && value.asString().startsWith(v1.asString());
                    break;
                default:
                    throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unknown predicate type: " + predNode.axis);
                }
                if (result) {
                    return true;
                }
            }
            return false;
        }
    }

    // Evaluates a comparison predicate against a candidate result node.
    // The node test decides which values of the node are compared.

    private boolean evaluateComparison(XPathStep predNode, XPathValue node) {
        // The node test decides what is compared. 5 compares the node itself, 6 its text children,
        // 7 its matching attributes, and 10 the metadata of a document.
        switch (predNode.nodeTestType) {
        case 5:
            return testPredicateValue(predNode, node);
        case 6:
            for (XPathValue child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                int type = child.getNodeType();
                // DOM node types 3 and 4 are text and CDATA children. Only direct children are
                // tested, and the first success is enough.
                if (type == 3 || type == 4) {
                    if (testPredicateValue(predNode, child)) {
                        return true;
                    }
                }
            }
            return false;
        case 7:
        {
            // When the matcher reports itself fully specified, the first matching attribute
            // decides the outcome. Otherwise every matching attribute is tried.
            boolean onlyOne = qnameMatchers[predNode.matcherIndex].isFullySpecified();
            NamedNodeMap attributes = node.asInternalNode().getAttributes();
            if (attributes == null) {
                return false;
            } else {
                int len = attributes.getLength();
                for (int i = 0; i < len; i++) {
                    Node attr = attributes.item(i);
                    if (qnameMatchers[predNode.matcherIndex].matchesAttribute(attr)) {
                        if (testPredicateValue(predNode, (XPathValue) attr)) {
                            return true;
                        } else if (onlyOne) {
                            return false;
                        }
                    }
                }
                return false;
            }
        }
        case 10:
        {
            // Metadata exists only on document nodes, and on type 203 nodes when the expression
            // uses blobs. All other nodes fail.
            if (node.getNodeType() == 9 || (pathExpr.isUsingBlobs() && node.getNodeType() == 203)) {
                MinetraLibraryChildIf doc = (MinetraLibraryChildIf)node.asInternalNode();
                Map<String,String> metadata = doc.getMetadata();
                // Without a metadata name, any non-null metadata value may satisfy the predicate.
                // With a name, only that entry is tested, and a missing entry fails.
                if (predNode.metadataName == null) {
                    for (Iterator<String> itr = metadata.values().iterator(); itr.hasNext();) {
                         String value = itr.next();
                         if (value != null) {
                             if (testPredicateValue(predNode, new UntypedAtomicValue(value))) {
                                 return true;
                             }
                         }
                    }
                } else {
                    String value = metadata.get(predNode.metadataName);
                    return (value != null && testPredicateValue(predNode,
                        new UntypedAtomicValue(value)));
                }
            }
            return false;
        }
        default:
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unknown comparison type: " + predNode.nodeTestType);

        }
    }

    private boolean hasMatch(XPathStep predNode, XPathValue node) {
        // An existence test: one result from a PathStepIterator started at the node is enough. The
        // iterator is then discarded.
        PathStepIterator matcher = new PathStepIterator(this, predNode, node);
        XPathValue firstmatch = matcher.nextNode();
        return (firstmatch != null);
    }

    private boolean evaluatePredicate(XPathStep predNode, XPathValue node, int contextPosition) {
        // Holders are set only for steps that have slots (negative means none). Values left over
        // from an earlier evaluation remain in the other holder.
        if (predNode.position >= 0) {
            contextNodes.setValue(node);
        }
        if (predNode.size >= 0) {
            contextPositions.setValue(new IntegerValue(contextPosition));
        }
        SequenceResult result = predNode.filter.evaluate(context, false);
        return result.effectiveBoolean();
    }

    /**
     * Returns whether contextPosition satisfies the position predicate. A wrapped predicate reuses
     * the position computed at construction; otherwise the filter is evaluated for this node and
     * position.
     */
    private boolean checkPosition(XPathStep predNode, XPathValue node, int contextPosition) {
        int value;
        ValueSequence pred = predicateStates[predNode.sourceIndex];
        if (predNode.wrapped) {
            value = pred.position;
        } else {
            if (predNode.position >= 0) {
                contextNodes.setValue(node);
            }
            if (predNode.size >= 0) {
                contextPositions.setValue(new IntegerValue(contextPosition));
            }
            SequenceResult result = predNode.filter.evaluate(context, false);
            value = result.evalPredicate(predNode.nodeTestType);
        }
        // With an exact predicate, -1 matches any position. Otherwise the predicate is an upper
        // bound: a value of 3 accepts positions 1 to 3.
        if (predNode.nodeTestType == 0) { // Exact position comparison
            return value == -1 || value == contextPosition;
        } else {
            return value >= contextPosition;
        }
    }

    /**
     * Evaluates one predicate tree against a candidate node at its context position. Axis 6 is AND
     * and axis 7 is OR, both short-circuited, and a negated step inverts its own result.
     */
    public boolean matchesPredicate(XPathStep prednode, XPathValue node, int contextPosition) {
        boolean value;
        switch (prednode.axis) {
            case 1:
            case 2:
            case 3:
                value = hasMatch(prednode, node);
                break;
            case 4:
                value= checkPosition(prednode, node, contextPosition);
                break;
            case 5:
                value = evaluatePredicate(prednode, node, contextPosition);
                break;
            case 6:
                value = matchesPredicate(prednode.left, node, contextPosition) && matchesPredicate(prednode.right, node, contextPosition);
                break;
            case 7:
                value = matchesPredicate (prednode.left, node, contextPosition) || matchesPredicate(prednode.right, node, contextPosition);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                value = evaluateComparison(prednode, node);
                break;
            case 20:
                // Axis 20 is defined only for nodeTestType 7. It is true when the node is an
                // element (DOM type 1) with at least one attribute the matcher accepts. Any other
                // test type falls into the exception.
                if (prednode.nodeTestType == 7) {
                    value = false;
                    if (node.getNodeType() == 1) {
                        ExpandedName.Matcher matcher = qnameMatchers[prednode.matcherIndex];
                        for (AttrImpl attr = ((ElementImpl)node.asInternalNode()).getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
                            if (matcher.matchesAttribute((Node) attr)) {
                                value = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // fall through
                default:
                    throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unknown predicate type: " + prednode.axis);
        }
        // Comparing with != gives exclusive or. A negated step flips its result, and a step that
        // is not negated passes its result through.
        return (value != prednode.negated);
    }

    /**
     * The first condition goes into right. Each later one wraps the existing right in an axis-7
     * node, which matchesCondition treats as AND. For example, adding A, then B, then C gives
     * 7(7(A, B), C).
     */
    private void addCondition(PathStepNode node, PathStepNode cond) {
        if (node.right == null) {
            node.right = cond;
        } else {
            PathStepNode andcond = new PathStepNode();
            andcond.axis = 7;
            andcond.left = node.right;
            andcond.right = cond;
            node.right = andcond;
        }
    }

    /**
     * Wraps a step as an axis-6 condition, which matchesCondition evaluates per node through
     * matchesPredicateNode. A null step adds nothing.
     */
    private void addStepCondition(PathStepNode node, XPathStep pred) {
        if (pred == null) {
            return;
        }
        PathStepNode cond = new PathStepNode();
        cond.axis = 6;
        cond.function = pred;
        addCondition(node, cond);
    }
    // Plans a lookup of an element name step in an element name index.
    // Returns null if the index can't be used for the step.

    private NodeRange planNameIndexLookup(AllElementNameIndex nameIndex, XPathStep step) {
        // Builds a single-node plan that draws every element with the step's name from the name
        // index. The step itself is stored as the node's function.
        if (nameIndex == null) {
            return null;
        }
        switch (step.axis) {
            case 1:
            case 2:
            case 3:
                // Only steps with axis 1, 2 or 3, nodeTestType 0 and a concrete name qualify.
                // Wildcard names return null.
                if (step.nodeTestType != 0) {
                    return null;
                }
                // nameIndex has to match the step qname
                ExpandedName elementName = step.nameTest;
                if (! elementName.isNamed()) {
                    return null;
                }
                String uri = elementName.getUri();
                String local = elementName.getLocalPart();
                if (debugStream != null) {
                    debugStream.println("Looking for element name index on " + elementName);
                }
                boolean applies = nameIndex.acceptsElement(uri, local);
                if (debugStream != null) {
                    debugStream.println(applies ? "Found index \"" + nameIndex.getName() + '"' : "No index found");
                }
                if (! applies) {
                    return null;
                }
                // Construct a lookup value for the index key
                //
                String key = uri == null ? local :  uri + ' ' + local;

                // Construct a lookup node for the query plan, and set up an
                // iterator on all nodes matching the lookup key.
                //
                PathStepNode lookupNode = new PathStepNode();
                // Axis 1 marks a lookup node. nextLookupNode draws its nodes from nodeIterator,
                // which is set below.
                lookupNode.axis = 1;

                PrintStream out = DebugOptions.getOutputStream(pathExpr.getSetting(), 3);
                if (out != null) {
                    out.println("Looking up \"" + key + "\" in index \"" + nameIndex.getName() + "\"");
                }
                lookupNode.nodeIterator = nameIndex.getNodesByKey(key);
                lookupNode.index = nameIndex;
                lookupNode.function = step;
                return new NodeRange(lookupNode, lookupNode);

            default:
                return null;
            }
    }

    // Checks whether a lookup value type can be used with an index of the given value type.
    private static boolean valueTypeMatchesIndex(short valueType, int indexValueType) {
        // Maps each index value type to the single lookup value type it accepts. Index types 256
        // and 512 both accept 305, and unknown index types accept nothing.
        switch (indexValueType){
        case 0:
            return (valueType == 318);
        case 256:
        case 512:
            return (valueType == 305);
        case 768:
            return (valueType == 302);
        case 1024:
            return (valueType == 303);
        case 1280:
            return (valueType == 337);
        case 1536:
            return (valueType == 339);
        case 1792:
            return (valueType == 338);
        case 3328:
            return (valueType == 345);
        case 3584:
            return (valueType == 346);
         default:
            return false;
        }
    }

    /**
     * Two nulls are equal, and a null never equals a non-null string.
     */
    private static boolean equalsNullable(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            return s1.equals(s2);
        }
    }
    /**
     * An index spec without a local name matches only a name test that is a full wildcard.
     * Otherwise the name test must match the spec's URI and local name.
     */
    private static boolean localNameMatches(PathStep spec, XPathStep step) {
        String specLocal = spec.getLocalName();
        ExpandedName qName = step.nameTest;
        if (specLocal == null) {
            return qName.isWildcardAll();
        } else {
            return qName.matches(spec.getUri(), specLocal);
        }
    }
    /**
     * Returns true only when the index's kind, the shape of the spec value, the condition's node
     * test, its precomputed value type and, for full text, the index options all agree.
     */
    private boolean canUseIndex(PathStep value, XPathStep step, BaseIndex index, int indexValueType, boolean needsKeysSorted, boolean fullTextIndex) {
        // Range and starts-with conditions need an index whose keys are sorted.
        if (needsKeysSorted && ! index.isKeySorted()) {
            return false;
        }
        int indexType = index.getType();
        // Full-text conditions must use an index of type 7 or 9, and other conditions must not.
        if (fullTextIndex != (indexType == 7 || indexType == 9)) {
            return false;
        }
        boolean ok = false;
        boolean cannotUseAllText = false;
        switch (step.nodeTestType) {
            // Case 6 falls through on purpose: it shares the conditions of case 5 and also marks
            // that get-all-text indexes are excluded.
            case 6:
                cannotUseAllText = true;
            case 5:
                // A null spec means the index keys the element itself. Otherwise the spec must be
                // a plain leaf on the self axis: not descendant, not an attribute, not metadata,
                // and with no further child step.
                ok = value == null ||
                    (value.isDescendant() == false &&
                    value.isSelfAxis() &&
                    !value.isAttribute() &&
                    !value.isMetadata() &&
                    value.getFirstChildStep() == null);
                break;

            // Attribute comparisons need a non-descendant attribute spec whose name matches the
            // step's name test.
            case 7:
                ok = value != null && !value.isDescendant() &&
                    value.isAttribute() &&
                    localNameMatches(value, step);
                break;

            // Metadata comparisons need a metadata spec with the same name, where two null names
            // count as equal.
            case 10:
                 ok = value != null && value.isMetadata() &&
                    equalsNullable(step.metadataName, value.getLocalName());
                 break;
            default:
                 ok = false;
        }
        if (debugStream != null) {
            debugStream.println(ok ? "Found index \"" + index.getName() + '"' : "No index found");
        }
        if (! ok) {
            return false;
        }
        // The lookup value type comes from the predicate's state, so mixed or empty predicate
        // sequences (type 350) are rejected below.
        ValueSequence pred = predicateStates[step.sourceIndex];
        short valueType = pred.type;

        if (! valueTypeMatchesIndex(valueType, indexValueType)) {
            if (debugStream != null) {
                debugStream.println("but type of lookup value doesn't match type of index");
            }
            return false;
        }
        // Starts-with needs index value type 0, which valueTypeMatchesIndex pairs only with lookup
        // type 318.
        if (step.axis == 18 && indexValueType != 0) {
            if (debugStream != null) {
                debugStream.println("but can only use starts-with with string indexes");
            }
            return false;
        } else if (fullTextIndex) {
            int ftiIncludeAttributesNeeded = FullTextQueries.includesAttributes(step.ftsQuery) ? 0x200000 : 0;
            int options = index.getOptions();
            // The 0x200000 option bit must equal what the query needs in both directions. An index
            // that includes attributes is refused when the query does not include them, and the
            // reverse.
            if ((options & 0x200000) != ftiIncludeAttributesNeeded) {
                if (debugStream != null) {
                    if (ftiIncludeAttributesNeeded == 0) {
                        debugStream.println("but cannot use index with FTI_INCLUDE_ATTRIBUTES");
                    } else {
                        debugStream.println("but cannot use index without FTI_INCLUDE_ATTRIBUTES");
                    }
                }
                return false;
            } else if (cannotUseAllText && (options & 0x100000) != 0) {
                if (debugStream != null) {
                    debugStream.println("but cannot use index with FTI_GET_ALL_TEXT on text() condition.");
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * A spec value that is not on the self axis and is not an attribute or metadata, so it names a
     * child or descendant element to descend through.
     */
    private static boolean isSimpleValue(PathStep value) {
        return (value != null && !value.isSelfAxis() && !value.isAttribute() && !value.isMetadata());
    }

    // Find the innermost XPathStep that can be used as index step,
    // simultaneously walking the index spec's chain of PathStep
    // and the XPathStep tree, as long as the contents match.
    // Returns null when no step can be used.

    private XPathStep findIndexStep(PathStep value, XPathStep step, BaseIndex index, int indexValueType, boolean fromSlashSlash) {
        XPathStep result;
        // Walks the index spec chain and the step tree together and returns the innermost step
        // that can drive a lookup. For example, for a[b = 5] on an index with value spec b, it
        // descends into the predicate and returns the comparison step.
        switch (step.axis) {
            case 1:
            case 2:
                // Without a preceding //, the step's axis must agree with the spec: 2 when the
                // spec is a descendant step, otherwise 1.
                if (isSimpleValue(value) &&
                    (fromSlashSlash || step.axis == (value.isDescendant() ? 2 : 1)) &&
                    step.nodeTestType == 0 &&
                    localNameMatches(value, step))
                {
                    // A last step with a predicate continues into the predicate using the spec's
                    // next child. A last step without one can drive the lookup only when the spec
                    // ends here or in a plain self leaf.
                    if (step.left == null) {
                        if (step.right != null) {
                            result = findIndexStep(value.getFirstChildStep(), step.right, index, indexValueType, false);
                        } else {
                            PathStep nextValueStep = value.getFirstChildStep();
                            if (nextValueStep == null
                                    || (!nextValueStep.isDescendant() && nextValueStep.isSelfAxis() && !nextValueStep.isAttribute() && !nextValueStep.isMetadata() && nextValueStep.getFirstChildStep() == null))
                            {
                                result = step;
                            } else {
                                result = null;
                            }
                        }
                    } else if (step.right == null) {
                        result = findIndexStep(value.getFirstChildStep(), step.left, index, indexValueType, false);
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }
                break;

            // Axis 3 with node test 1 and only a next step is skipped. It passes fromSlashSlash as
            // true, so the next step is accepted on either axis 1 or 2.
            case 3:
                if (isSimpleValue(value) && value.isDescendant() &&
                    step.nodeTestType == 1 &&
                    step.right == null && step.left != null)
                {
                    result = findIndexStep(value, step.left, index, indexValueType, true);
                } else {
                    result = null;
                }
                break;

            case 6:
                {
                    // An 'and' can only be used for an index lookup if it forms a range
                    // with an upper and a lower limit on the same index.
                    if (step.left.negated || step.right.negated) {
                        result = null;
                    } else {
                        result = findOrderedRangeStep(value, step, index, indexValueType);
                    }
                    break;
                }

            // Axes 8 and 9 look up single keys, so the index needs no sorted keys.
            case 8:
            case 9:
                if (canUseIndex(value, step, index, indexValueType, false, false)) {
                    result = step;
                } else {
                    result = null;
                }
                break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // Axes 10 to 17 need key-sorted indexes, because their lookups scan key ranges.
                if (canUseIndex(value, step, index, indexValueType, true, false)) {
                    result = step;
                } else {
                    result = null;
                }
                break;

            case 18:
                if (canUseIndex(value, step, index, indexValueType, true, false)) {
                    result = step;
                } else {
                    result = null;
                }
                break;

            case 19:
                if (canUseIndex(value, step, index, indexValueType, true, true)) {
                    result = step;
                } else {
                    result = null;
                }
                break;

            // Axis 20 with an attribute name test can use an attribute index spec without
            // comparing values.
            case 20:
                if (step.nodeTestType == 7 && value != null &&
                        !value.isDescendant() &&
                        value.isAttribute() && localNameMatches(value, step))
                {
                    result = step;
                } else {
                    result = null;
                }
                break;

            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * The left condition fixes the direction: axes 10 to 13 make it descending and 14 to 17
     * ascending. The right condition must come from the other group. For example, left 11 with
     * right 15 forms a range, but left 11 with right 13 does not.
     */
    private XPathStep findOrderedRangeStep(PathStep value, XPathStep step, BaseIndex index, int indexValueType) {
        boolean descending;
        switch (step.left.axis) {
        case 10:
        case 11:
        case 12:
        case 13:
            descending = true;
            break;

        case 14:
        case 15:
        case 16:
        case 17:
            descending = false;
            break;

        default:
            return null;
        }
        if (canUseIndex(value, step.left, index, indexValueType, true, false) && canUseIndex(value, step.right, index, indexValueType, true, false) && orderedPairMatches(step.left, step.right, descending)) {
            return step;
        } else {
            return null;
        }
    }

    /**
     * Both bounds must have the same precomputed value type. cond2 must then belong to the group
     * opposite to the one the descending flag came from.
     */
    private boolean orderedPairMatches(XPathStep cond1, XPathStep cond2, boolean descending) {
        if (predicateStates[cond1.sourceIndex].type != predicateStates[cond2.sourceIndex].type) {
            return false;
        }
        switch (cond2.axis) {
        case 10:
        case 11:
        case 12:
        case 13:
            return ! descending;

        case 14:
        case 15:
        case 16:
        case 17:
            return descending;
        }
        return false;
    }

    /**
     * Searches the conditions after i for the first one that closes cond1's range on the same spec
     * value. It marks that condition as used and stores it as keyList.current.
     */
    private void addKeyCondition(PathMatch match, int indexValueType, XPathStep[] conds, PathStep value, int i, boolean descending, StepState keyList) {
        XPathStep cond1 = conds[i];
        // A metadata condition without a metadata name never gets a closing bound.
        if (cond1.nodeTestType == 10 && cond1.metadataName == null) {
            return;
        }
        // Look for a later condition that closes the range
        for (int j = i + 1; j < conds.length; j++) {
            XPathStep lookupStep = findIndexStep(value, conds[j], match.index, indexValueType, false);
            if (lookupStep == conds[j] && orderedPairMatches(cond1, lookupStep, descending)) {
                keyList.bits.set(j);
                keyList.current = lookupStep;
                break;
            }
        }
    }

    /**
     * One pass over the index's value specs in key order. For each spec it takes the first
     * condition usable as that key component, and it returns null if any spec gets no condition.
     * For example, an index on (a, b) needs usable conditions on both a and b.
     */
    private StepState buildKeyList(PathMatch match, XPathStep[] conds) {
        // For each value step of the index, find a condition that can be used
        // as lookup key. Only one range condition can be used per key list.

        StepState keyList = null;
        int condsLength = conds.length;
        PathStep root = match.root;
        PathStep value = root.getFirstChildValue();
        // -1 cannot equal any startOffset, so an index whose keys are not sorted never satisfies
        // any ordering steps.
        int orderStepsSatisfied = match.index.isKeySorted() ? 0 : -1;
        boolean ascendingOrderOptimization = true;
        boolean requireExistsQuantifier = false;

        do {
            XPathStep lookupStep = null;
            for (int i = 0; i < condsLength; i++) {
                XPathStep cond = conds[i];
                // An index without child value specs uses the root's type and runs this loop once
                // with a null spec.
                int indexValueType = (value == null) ? root.getType() : value.getType();
                lookupStep = findIndexStep(value, cond, match.index, indexValueType, false);
                if (lookupStep == null) {
                    continue;
                }
                if (keyList == null) {
                    keyList = new StepState();
                    keyList.source = match;
                }
                keyList.bits.set(i);
                // An 'and' range contributes its left bound as the key component and its right
                // bound as the closing limit, and records this offset as the range position.
                if (lookupStep.axis == 6) {
                    keyList.children.add(lookupStep.left);
                    keyList.current = lookupStep.right;
                    if (keyList.position == -1 || keyList.startOffset < keyList.position) {
                        keyList.position = keyList.startOffset;
                    }
                } else {
                    keyList.children.add(lookupStep);
                }
                keyList.history.add(Autobox.valueOf(indexValueType));
                // Counts leading key components that match the requested order. The component at
                // offset k must have limit k + 1 and the same direction as the first one. For
                // example, two forward components with limits 1 and 2 make endOffset 2.
                if (orderStepsSatisfied == keyList.startOffset && keyList.startOffset == lookupStep.limit - 1) {
                    // The first ordered step decides the direction; later steps only
                    // count when they use the same direction.
                    if (keyList.startOffset == 0) {
                        ascendingOrderOptimization = lookupStep.forward;
                    }
                    if (lookupStep.forward == ascendingOrderOptimization) {
                        orderStepsSatisfied++;
                    }
                }
// Only one range or existence component is allowed per key list. Existence steps and ranges set
// requireExistsQuantifier, and a second one returns null. Equality components leave the flag
// unchanged.
SET_LOOPKEY_POSITION:
                {
                    switch (lookupStep.axis) {
                    case 1:
                    case 2:
                    case 3:
                    case 20:
                        if (keyList.position == -1 || keyList.startOffset < keyList.position) {
                            keyList.position = keyList.startOffset;
                        }
                        requireExistsQuantifier = true;
                        break SET_LOOPKEY_POSITION;

                    case 8:
                    case 9:
                        // Equals tests do not create looping ranges
                        // After a range or an existence test the scan does not hold the value, so the
                        // condition stays to be checked on each node.
                        if (requireExistsQuantifier) {
                            keyList.bits.clear(i);
                        }
                        break SET_LOOPKEY_POSITION;

                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (keyList.position == -1 || keyList.startOffset < keyList.position) {
                            keyList.position = keyList.startOffset;
                        }
                        break;

                    default:
                        break;
                    }
                    if (requireExistsQuantifier) {
                        return null;
                    }
                    requireExistsQuantifier = true;
                }
                // Switches on the original condition, not on lookupStep. A one-sided range may
                // find its closing bound among the conditions that follow.
                switch (cond.axis) {
                case 10:
                case 11:
                case 12:
                case 13:
                    addKeyCondition(match, indexValueType, conds, value, i, true, keyList);
                    break;

                case 14:
                case 15:
                case 16:
                case 17:
                    addKeyCondition(match, indexValueType, conds, value, i, false, keyList);
                    break;

                default:
                    break;
                }
                // Only the first usable condition is taken for each spec value.
                break;
            }
            // After the inner loop, a null lookupStep means no condition fit this spec value, so
            // the index cannot be used.
            if (lookupStep == null) {
                return null;
            }
            if (keyList != null) {
                keyList.startOffset++;
            }
            value = (value == null) ? null : value.getNextSiblingValue();
            if (value == null) {
                break;
            }
        } while (true);
        if (keyList != null) {
            for (; value != null; value = value.getNextSiblingValue()) {
                keyList.startOffset++;
            }
            // endOffset holds the number of leading components in the requested order, and
            // finished holds that order's direction. buildRangeNode reads both.
            keyList.endOffset = orderStepsSatisfied;
            keyList.finished = ascendingOrderOptimization;
        }
        return keyList;
    }

    /**
     * Turns the closing bound's precomputed value into an end key in cachedValue. The strict
     * comparisons (axes 10, 11, 14 and 15) also make the end exclusive through flagL.
     */
    private void setRangeLimit(PathStepNode node, XPathStep rangeLimit, int indexValueType) {
        if (rangeLimit == null) {
            return;
        }
        XPathValue value = predicateStates[rangeLimit.sourceIndex].singleValue;
        Object rangeLimitKey = node.sequence.toIndexKey(node.index, indexValueType, value);
        if (rangeLimitKey == null) {
            // If no end key can be built and the sequence's sign already points in the scan
            // direction, the sequence is dropped. advanceLookup then finds no tuples and the
            // lookup yields nothing.
            if (node.sequence.getSign() == (node.flagM ? 1 : -1)) {
                node.sequence = null;
            }
        } else {
            node.cachedValue = rangeLimitKey;
            switch (rangeLimit.axis) {
            case 10:
            case 11:
            case 14:
            case 15:
                node.flagL = true;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Builds the driving lookup node for one key list. position becomes the number of key
     * components. found marks a range scan, flagM the descending direction, flagK an exclusive
     * start, flagL an exclusive end, and flagN a prefix scan; openKeyIterator and
     * PrefixKeyIterator receive these.
     */
    private PathStepNode buildRangeNode(StepState keyList) {
        PathStepNode node = new PathStepNode();
        node.axis = 1;
        node.index = keyList.source.index;
        node.position = keyList.startOffset;
        if (keyList.position != -1) {
            // There is a range condition at this key position
            int indexValueType = keyList.history.get(keyList.position).intValue();
            XPathStep rangeLookupStep = keyList.children.get(keyList.position);
            // The scan follows the order spec only when the range step has an order limit and lies
            // within the ordered prefix counted in endOffset.
            boolean respectOrderSpecDirection = rangeLookupStep.limit != 0 &&
                keyList.position < keyList.endOffset;
            switch (rangeLookupStep.axis) {
            case 1:
            case 2:
            case 3:
            case 20:
                // An existence key scans every key from the tuple onward. Its direction is the
                // opposite of finished, the ascending flag from buildKeyList.
                node.found = true;
                node.flagM = ! keyList.finished;
                node.sequence = new KeyTupleIterator(keyList, predicateStates, keyList.position, -1, node.flagM ? 1 : -1);
                break;

            case 10:
            case 11:
                node.found = true;
                // When the order spec asks for a forward scan and a closing bound exists,
                // iteration starts from that bound's tuple and ends at the range step's own value.
                // Without a bound, the step's value alone is the end key.
                if (respectOrderSpecDirection && rangeLookupStep.forward) {
                    node.flagM = false;
                    if (keyList.current != null) {
                        node.sequence = new KeyTupleIterator(keyList, predicateStates, keyList.position, keyList.current.sourceIndex, 0);
                        keyList.current = rangeLookupStep;
                        setRangeLimit(node, keyList.current, indexValueType);
                        node.flagK = node.flagL;
                    } else {
                        setRangeFromStep(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.flagL = true;
                } else {
                    // Otherwise the scan descends from the tuple with the start excluded, and
                    // stops at the closing bound in keyList.current if there is one.
                    node.flagK = true;
                    node.flagM = true;
                    node.sequence = new KeyTupleIterator(keyList, predicateStates);
                    setRangeLimit(node, keyList.current, indexValueType);
                }
                break;

            case 12:
            case 13:
                node.found = true;
                if (respectOrderSpecDirection && rangeLookupStep.forward) {
                    node.flagM = false;
                    if (keyList.current != null) {
                        node.sequence = new KeyTupleIterator(keyList, predicateStates, keyList.position, keyList.current.sourceIndex, 0);
                        keyList.current = rangeLookupStep;
                        setRangeLimit(node, keyList.current, indexValueType);
                        node.flagK = node.flagL;
                    } else {
                        setRangeFromStep(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.flagL = false;
                } else {
                    // Same as the 10 and 11 case, except that the start is inclusive, matching the
                    // non-strict comparison.
                    node.flagK = false;
                    node.flagM = true;
                    node.sequence = new KeyTupleIterator(keyList, predicateStates);
                    setRangeLimit(node, keyList.current, indexValueType);
                }
                break;

            case 14:
            case 15:
                node.found = true;
                // The mirror image of the 10 and 11 case: a descending scan when the order spec
                // runs backward, otherwise an ascending scan from the tuple with the start
                // excluded.
                if (respectOrderSpecDirection && ! rangeLookupStep.forward) {
                    node.flagM = true;
                    if (keyList.current != null) {
                        node.sequence = new KeyTupleIterator(keyList, predicateStates, keyList.position, keyList.current.sourceIndex, 0);
                        keyList.current = rangeLookupStep;
                        setRangeLimit(node, keyList.current, indexValueType);
                        node.flagK = node.flagL;
                    } else {
                        setRangeFromStep(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.flagL = true;
                } else {
                    node.flagK = true;
                    node.flagM = false;
                    node.sequence = new KeyTupleIterator(keyList, predicateStates);
                    setRangeLimit(node, keyList.current, indexValueType);
                }
                break;

            case 16:
            case 17:
                node.found = true;
                if (respectOrderSpecDirection && ! rangeLookupStep.forward) {
                    node.flagM = true;
                    if (keyList.current != null) {
                        node.sequence = new KeyTupleIterator(keyList, predicateStates, keyList.position, keyList.current.sourceIndex, 0);
                        keyList.current = rangeLookupStep;
                        setRangeLimit(node, keyList.current, indexValueType);
                        node.flagK = node.flagL;
                    } else {
                        setRangeFromStep(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.flagL = false;
                } else {
                    node.flagK = false;
                    node.flagM = false;
                    node.sequence = new KeyTupleIterator(keyList, predicateStates);
                    setRangeLimit(node, keyList.current, indexValueType);
                }
                break;

            default:
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unexpected range lookup steptype " + rangeLookupStep.axis);
            }
            // The sequence may have been dropped by setRangeLimit, which leaves nothing to mark.
            if (node.sequence != null) {
                node.sequence.setRangeNodeIdx(keyList.position);
            }
            // A starts-with component just before the range position turns the node into a prefix
            // scan. A full-text component passes its query as the lookup options.
            if (keyList.position > 0) {
                XPathStep lastStep = keyList.children.get(keyList.position - 1);
                if (lastStep.axis == 18) {
                    node.found = false;
                    node.flagN = true;
                } else if (lastStep.axis == 19) {
                    node.name = lastStep.ftsQuery;
                }
            }
        } else {
            // No range condition, only exact keys
            XPathStep lastStep = keyList.children.get(keyList.children.size() - 1);
            if (lastStep.axis == 18) {
                node.flagN = true;
            } else if (lastStep.axis == 19) {
                node.name = lastStep.ftsQuery;
            }
            node.sequence = new KeyTupleIterator(keyList, predicateStates);
        }
        return node;
    }

    /**
     * Used when no closing bound exists. The range step's own value becomes the end key, and the
     * sequence sign follows flagM, so flagM must be set before this call.
     */
    private void setRangeFromStep(PathStepNode node, StepState keyList, int indexValueType, XPathStep rangeLookupStep) {
        node.sequence = new KeyTupleIterator(keyList, predicateStates, keyList.position, -1, node.flagM ? 1 : -1);
        node.cachedValue = node.sequence.toIndexKey(node.index, indexValueType, predicateStates[rangeLookupStep.sourceIndex].singleValue);
    }

    /**
     * Flattens the predicate into conditions and builds a key list for each index match between
     * indexMatch and oldMatch. It drops key lists covered by others, then joins the rest into one
     * lookup node, with the remaining conditions attached as filters.
     */
    private PathStepNode buildIndexPlan(PathMatch indexMatch, PathMatch oldMatch, XPathStep parent, XPathStep step, int level) {
        XPathStep[] conds = step.flatten();

        // Build a key list for every matching index, then remove key lists
        // whose conditions are covered by another key list.
        List<StepState> keyLists = new ArrayList<StepState>();
        for (PathMatch match = indexMatch; match != oldMatch; match = match.prev) {
            if (match.spec == null) {
                StepState keyList = buildKeyList(match, conds);
                if (keyList != null) {
                    keyLists.add(keyList);
                }
            }
        }
        if (keyLists.isEmpty()) {
            return null;
        }
        // A key list is removed when its conditions are a subset of another's and the other has at
        // least its priority or covers strictly more. For example, {0} falls to {0, 1} whatever
        // the priorities, and of two equal sets with equal priority only the later one stays.
        for (Iterator<StepState> iterator = keyLists.iterator(); iterator.hasNext();) {
            StepState kl1 = iterator.next();
            for (StepState kl2:keyLists) {
                if (kl2 == kl1) {
                    continue;
                }

                BitSet c1 = kl1.bits;
                BitSet c2 = kl2.bits;
                BitSet diff = (BitSet)c1.clone();
                diff.andNot(c2);
                if (diff.isEmpty() &&
                    (kl2.source.priority >= kl1.source.priority ||
                    ! c1.equals(c2)))
                {
                    // The inner loop is left before the outer iterator removes the entry, so the
                    // removal does not disturb the inner iteration.
                    iterator.remove();
                    break;
                }
            }
        }
        // Combine the remaining key lists into one lookup node with intersections
        PathStepNode lookupNode = null;
        BitSet usedConds = new BitSet(conds.length);
        boolean exact = false;
        for (StepState keyList:keyLists) {
            PathStepNode plan = buildRangeNode(keyList);
            int indexType = keyList.source.index.getType();
            boolean metadata = indexType == 8 ||
                indexType == 9;
            if (metadata) {
                // For a metadata index, only documents are accepted as results
                plan.flagU = true;
            }
            // The first key list drives the lookup and the others become axis-9 membership tests.
            // When index order is wanted, each ordered plan takes over the driving role and the
            // previous driver becomes a membership test.
            if (lookupNode == null) {
                lookupNode = plan;
                if (sortKeyState != null && useIndexOrder && keyList.endOffset > 0) {
                    sortKeyState.setOrderWidth(keyList.endOffset);
                }
            } else {
                PathStepNode cond = new PathStepNode();
                cond.axis = 9;
                if (sortKeyState != null && useIndexOrder && keyList.endOffset > 0) {
                    cond.left = lookupNode;
                    lookupNode = plan;
                    sortKeyState.setOrderWidth(keyList.endOffset);
                } else {
                    cond.left = plan;
                }
                addCondition(lookupNode, cond);
            }
            usedConds.or(keyList.bits);
            if (keyList.source.exact) {
                exact = true;
            }
        }
        // Conditions no index covered may still get a structural sub-plan, whose node set is
        // joined as a membership test.
        for (int i = 0; i < conds.length; i++) {
            if (! usedConds.get(i)) {
                NodeRange conditionSubPlan = planSubtree(indexMatch, oldMatch, parent, conds[i], level, null);
                if (conditionSubPlan != null) {
                    PathStepNode intersect = new PathStepNode();
                    intersect.axis = 9;
                    intersect.left = conditionSubPlan.first;
                    addCondition(lookupNode, intersect);
                    usedConds.set(i);
                }
            }
        }
        // Add all conds that could not be used with indexes
        for (int i = 0; i < conds.length; i++) {
            if (! usedConds.get(i)) {
                addStepCondition(lookupNode, conds[i]);
            }
        }
        // If no index matches exactly, the parent name test
        // becomes part of the plan's condition.
        if (! exact && parent.nodeTestType == 0) {
            ExpandedName elementname = parent.nameTest;
            if (elementname != null) {
                PathStepNode nametest = new PathStepNode();
                nametest.axis = 2;
                nametest.nodeTest = 1;
                nametest.matcher = elementname.matcher();
                addCondition(lookupNode, nametest);
            }
        }
        return lookupNode;
    }

    /**
     * Plans one path step below parent. Only child axis 1 and axes 2 and 3 without predicates can
     * be planned. The new node's axis checks the parent relation: 3 the parent, 4 some ancestor, 5
     * the node itself or an ancestor.
     */
    private NodeRange planStep(PathMatch indexMatch, PathMatch oldMatch, XPathStep parent, XPathStep step, boolean mainBranch, int level, AllElementNameIndex nameIndex) {
        if (step == null) {
            return null;
        }
        switch (step.axis) {
            case 1:
                break;
            case 2:
            case 3:
                if (XPathStep.hasPredicate(step.right)) {
                    //  Descendant axis with filter is just too much trouble
                    return null;
                }
                break;
            default:
                return null;
        }
        switch (step.nodeTestType) {
            case 0:
            case 1:
                PathMatch newMatch = PathMatch.advanceMatches(indexMatch, oldMatch, step, level);
                NodeRange plan = planCondition(newMatch, indexMatch, step, mainBranch, level + 1, nameIndex);
                if (plan == null) {
                    return null;
                }
                PathStepNode thisNode = new PathStepNode();
                switch (step.axis) {
                case 1:
                    thisNode.axis = 3;
                    break;
                case 2:
                    thisNode.axis = 4;
                    break;
                case 3:
                    thisNode.axis = 5;
                    break;

                default:
                    throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unexpected step type: " + step.axis);
                }
                // The parent decides what the relation must match: a document for a root parent
                // (axis 0), a name for a named step, or any node for a step with node test 1.
                switch (parent.axis) {
                case 0:
                    thisNode.nodeTest = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    switch (parent.nodeTestType) {
                    case 0:
                        thisNode.nodeTest = 1;
                        thisNode.matcher = parent.nameTest.matcher();
                        break;
                    case 1:
                        thisNode.nodeTest = 2;
                        break;
                    default:
                        throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unexpected parent subtype: " + parent.nodeTestType);
                    }
                    break;
                default:
                    throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unexpected parent type: " + parent.axis);
                }
                // The step that ends the planned main branch becomes a condition on the last plan
                // node. Its left subtree is walked later through currentStep. Other steps are
                // chained through left.
                if (step == currentStep) {
                    addCondition(plan.last, thisNode);
                } else {
                    plan.last.left = thisNode;
                }
                plan.last = thisNode;
                return plan;

            default:
                return null;
        }
    }

    /**
     * Plans a step or an 'and' of two branches. A branch with no plan is added as a per-node step
     * condition on the other branch's plan.
     */
    private NodeRange planSubtree(PathMatch indexMatch, PathMatch oldMatch, XPathStep parent, XPathStep step, int level, AllElementNameIndex nameIndex) {
        NodeRange plan;
        switch (step.axis) {
            case 1:
            case 2:
            case 3:
                plan = planStep(indexMatch, oldMatch, parent, step, false, level, nameIndex);
                break;

            case 6:
                {
                    NodeRange plan1;
                    NodeRange plan2;
                    // A negated side is planned only after the other side has produced a plan, so
                    // a negated plan is never left without something to exclude from. When both
                    // sides are negated, nothing is planned.
                    if (step.left.negated) {
                        // Plan the optional expression first to avoid orphan negated plan
                        if (step.right.negated) {
                            return null; // Too complex
                        }
                        plan2 = planOptionalStep(indexMatch, oldMatch, parent, step.right, level, nameIndex);
                        if (plan2 == null) {
                            return null;
                        }
                        plan1 = planOptionalStep(indexMatch, oldMatch, parent, step.left, level, nameIndex);
                    } else if (step.right.negated) {
                        // Plan the optional expression first to avoid orphan negated plan
                        plan1 = planOptionalStep(indexMatch, oldMatch, parent, step.left, level, nameIndex);
                        if (plan1 == null) {
                            return null;
                        }
                        plan2 = planOptionalStep(indexMatch, oldMatch, parent, step.right, level, nameIndex);
                    } else {
                        plan1 = planSubtree(indexMatch, oldMatch, parent, step.left, level, nameIndex);
                        plan2 = planSubtree(indexMatch, oldMatch, parent, step.right, level, nameIndex);
                    }
                    if (plan1 == null) {
                        if (plan2 == null) {
                            return null;
                        }
                        addStepCondition(plan2.last, step.left);
                        plan = plan2;
                        break;
                    } else if (plan2 == null) {
                        addStepCondition(plan1.last, step.right);
                        plan = plan1;
                        break;
                    }
                    // The two plans are joined through a membership test: axis 10 excludes the
                    // negated branch's nodes and axis 9 intersects with them.
                    PathStepNode cond = new PathStepNode();
                    if (step.left.negated) {
                        cond.axis = 10;
                        cond.left = plan1.first;
                        addCondition(plan2.last, cond);
                        plan = plan2;
                    } else {
                        cond.axis = step.right.negated ? (short) 10 : (short) 9;
                        cond.left = plan2.first;
                        addCondition(plan1.last, cond);
                        plan = plan1;
                    }
                    break;
                }
            default:
                return null;

        }
        return plan;
    }

    /**
     * An index lookup is tried first. It is skipped during the name-index fallback (nameIndex
     * non-null), where only structural plans and name lookups apply.
     */
    private NodeRange planOptionalStep(PathMatch indexMatch, PathMatch oldMatch, XPathStep parent, XPathStep step, int level, AllElementNameIndex nameIndex) {
        if (step == null) {
            return null;
        }
        if (nameIndex == null) {
            PathStepNode plan = buildIndexPlan(indexMatch, oldMatch, parent, step, level);
            if (plan != null) {
                return new NodeRange(plan, plan);
            }
        }
        return planSubtree(indexMatch, oldMatch, parent, step, level, nameIndex);
    }

    /**
     * Plans the next step (left) and the predicate (right) of one step, and returns a range whose
     * first node drives the lookup.
     */
    private NodeRange planCondition(PathMatch indexMatch, PathMatch oldMatch, XPathStep step, boolean mainBranch, int level, AllElementNameIndex nameIndex) {
        NodeRange plan1 = planStep(indexMatch, oldMatch, step, step.left, mainBranch, level, nameIndex);
        // A negated predicate on its own would return exactly the nodes to exclude, so no plan is
        // made.
        if (plan1 == null && step.right != null && step.right.negated) {
            // Planning only the negated predicate would produce wrong results
            return null;
        }
        NodeRange plan2 = planOptionalStep(indexMatch, oldMatch, step, step.right, level, nameIndex);
        if (plan1 == null) {
            if (plan2 == null) {
                // As a last resort, a name-index plan is tried. The step's predicate is then
                // checked on each node the name index returns.
                plan2 = planNameIndexLookup(nameIndex, step);
                if (plan2 == null) {
                    return null;
                }
                addStepCondition(plan2.last, step.right);
            }
            // On the main branch the remaining path is walked from the plan's nodes through
            // currentStep.left. On other branches it becomes a step condition.
            if (mainBranch) {
                currentStep = step;
            } else {
                addStepCondition(plan2.last, step.left);
            }
            return plan2;
        }
        if (plan2 == null) {
            addStepCondition(plan1.last, step.right);
        } else {
            PathStepNode cond = new PathStepNode();
            cond.axis = step.right.negated ? (short) 10 : (short) 9;
            cond.left = plan2.first;
            addCondition(plan1.last, cond);
        }
        return plan1;
    }

    /**
     * Prints the plan and then the part of the path that is walked from each plan result.
     */
    private void printPlan(PrintStream out) {
        PathStepNode.print(out, queryPlan, false);
        XPathStep.printStep(out, currentStep.left, true);
        out.println();
    }

    /**
     * True when the root's next step has axis 2 or 3, which is the case where the name-index
     * fallback is tried.
     */
    private boolean isChildOrAttrStep() {
        XPathStep next = pathExpr.getRoot().left;
        if (next == null) {
            return false;
        }
        int steptype = next.axis;
        return (steptype == 2 || steptype == 3);
    }

    // Called on a new context node to construct a query plan using the
    // indexes of a document or library context node.

    private void createQueryPlan() {
        // The plan is reset for every context node. Nodes other than types 9 and 201 are always
        // walked without indexes.
        queryPlan = null;
        currentStep = null;
        int type = currentNode.getNodeType();
        if (type != 9 && type != 201) {
            return;
        }
        AbstractNodeDocument lc = (AbstractNodeDocument) currentNode;
        NodeIndexList indexlist = lc.getIndexListIfAny();
        if (debugStream != null && (contextRoot == null || currentNode == contextRoot || indexlist != null)) {
            debugStream.println("Creating query plan on node " + lc.getFullPath());
            debugStream.print("for expression ");
            XPathStep.printStep(debugStream, pathExpr.getRoot(), false);
            debugStream.println();
            if (indexlist == null) {
                debugStream.println("No indexes, walking descendants");
            }
        }
        if (indexlist == null) {
            return;
        }
        PathMatch indexMatch = PathMatch.findMatches(indexlist);

        NodeRange plan = planCondition(indexMatch, null, pathExpr.getRoot(), true, 1, null);
        // Falls back to the first index of type 5 or 6, used only as an element-name index with no
        // index matches.
        if (plan == null && isChildOrAttrStep()) {
            // Fall back to the first element name index
            for (Iterator i = indexlist.iterator(); i.hasNext();) {
                MinetraIndexIf index = (MinetraIndexIf)i.next();
                int indextype = index.getType();
                if (indextype == 5 || indextype == 6) {
                    plan = planCondition(null, null, pathExpr.getRoot(), true, 1,
                        (AllElementNameIndex)index);
                    break;
                }
            }
        }
        if (plan != null) {
            queryPlan = plan.first;
	    // The plan tree is optimized in place before it is used or printed.
	    PathStepNode.optimizeStep(null, null, null, queryPlan, true);
            if (debugStream != null) {
                debugStream.println("Using query plan:");
                printPlan(debugStream);
            }
        } else if (debugStream != null) {
            debugStream.println("No query plan with indexes found, walking descendants");
        }
    }

    // Next node in a walk over the library tree below the context root
    private XPathValue positionOf(XPathValue lc, boolean skipChildren) {
        // One step of a pre-order walk over the library tree. Only type-201 nodes are entered.
        // When skipChildren is set, the current node's subtree is skipped.
        if (!skipChildren && lc.getNodeType() == 201) {
            XPathValue next = lc.getFirstChild();
            if (next != null) {
                walkLibrary = lc;
                return next;
            }
        }
        // Climbs until a sibling is found. Reaching contextRoot ends the walk with null.
        while (!contextRoot.equals(lc)) {
            XPathValue next = lc.getNextSibling();
            if (next != null) {
                return next;
            }
            // The walk climbs to the library it came down through: the node may be one that the
            // user may not read, but that library was readable.
            lc = walkLibrary;
            // Climbing one level means the library above is the one lc belongs to, and null once
            // the walk is back at the root.
            walkLibrary = contextRoot.equals(lc) ? null : ((AbstractLibraryNode) lc).getLibrary();
        }
        return null;
    }

    /**
     * Returns the next node below contextRoot that is readable and is of type 9 or 201, or 203
     * when blobs are used. A null argument starts at contextRoot itself.
     */
    private XPathValue nextReadableNode(XPathValue lc, boolean skipChildren) {
        if (lc == null) {
            return contextRoot;
        }
NEXT_NODE:
        while (true) {
            lc = positionOf(lc, skipChildren);
            while (true) {
                if (lc == null) {
                    break NEXT_NODE;
                }
                // An unreadable node is skipped with its whole subtree. A readable node of another
                // type leaves the inner loop, so the outer loop advances from it with the caller's
                // skipChildren.
                if (((MinetraLibraryChildIf)lc).getAuthority().isReadable()) {
                    if (lc.getNodeType() == 9 ||
                        lc.getNodeType() == 201 ||
                        (pathExpr.isUsingBlobs() && lc.getNodeType() == 203)) {
                        return lc;
                    } else {
                        break;
                    }
                }
                lc = positionOf(lc, true);
            }
        }
        return null;
    }

    /**
     * Axis 8 accepts any node. Otherwise nodeTest 0 needs a document, 1 an element accepted by the
     * matcher, and 2 any node.
     */
    private boolean matchesStep(XPathValue node, PathStepNode step) {
        if (step.axis == 8) {
            return true;
        }
        switch (step.nodeTest) {
        case 0:
            return (node.getNodeType() == 9);
        case 1:
            return (node.getNodeType() == 1 && step.matcher.matchesElement(node.asInternalNode()));
        case 2:
            return(node.isNode());
        default:
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }
    }

    // Checks a position predicate by counting the preceding siblings that match the step.
    private boolean checkPositionPredicate(XPathValue node, PathStepNode step, int position, int predType) {
        // Counts the node itself plus each preceding sibling that matches the step, stopping as
        // soon as the count passes position. For example, position 2 exact with one matching
        // earlier sibling gives count 2 and true; with three such siblings it fails once the count
        // reaches 3.
        int count = 1;
        while ((node = node.getPreviousSibling()) != null) {
            if (matchesStep(node, step)) {
                count++;
            }
            if (count > position) {
                return false;
            }
        }
        if (predType == 0) { // Exact position comparison
            return count == position;
        } else {
            return count <= position;
        }
    }

    /**
     * Gives the 1-based position among siblings that match the step, without stopping early.
     */
    private int countPosition(XPathValue node, PathStepNode step) {
        int count = 1;
        while ((node = node.getPreviousSibling()) != null) {
            if (matchesStep(node, step)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Like matchesPredicate, but used on nodes found by a query plan. Positions come from counting
     * matching siblings rather than from a context position.
     */
    private boolean matchesPredicateNode(XPathValue node, PathStepNode step, XPathStep pnode) {
        boolean result;
        switch (pnode.axis) {
            case 1:
            case 2:
            case 3:
                result = hasMatch(pnode, node);
                break;
            case 4:
            {
                int value;
                ValueSequence pred = predicateStates[pnode.sourceIndex];
                if (pnode.wrapped) {
                    value = pred.position;
                } else {
                    if (pnode.position >= 0) {
                        contextNodes.setValue(node);
                    }
                    if (pnode.size >= 0) {
                        contextPositions.setValue(new IntegerValue(countPosition(node, step)));
                    }
                    SequenceResult exprResult = pnode.filter.evaluate(context, false);
                    value = exprResult.evalPredicate(pnode.nodeTestType);
                }
                // An exact predicate of -1 accepts any node. Otherwise only a positive value is
                // checked against the sibling count, so 0 or less fails.
                result =
                    (value == -1 && pnode.nodeTestType == 0) ||
                    (value > 0 && checkPositionPredicate(node, step, value, pnode.nodeTestType));
                break;
            }
            case 5:
                result = evaluatePredicate(pnode, node, (pnode.size >= 0) ? countPosition(node, step) : 0);
                break;
            case 6:
                result = matchesPredicateNode(node, step, pnode.left) && matchesPredicateNode(node, step, pnode.right);
                break;
            case 7:
                result = matchesPredicateNode(node, step, pnode.left) || matchesPredicateNode(node, step, pnode.right);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                if (pnode.nodeTestType == 7 && node.isNode()) {
                    qnameMatchers[pnode.matcherIndex].matchesValue(node);
                }
                result = evaluateComparison(pnode, node);
                break;
            case 20:
                if (pnode.nodeTestType == 7) {
                    result = false;
                    if (node.getNodeType() == 1) {
                        ExpandedName.Matcher matcher = qnameMatchers[pnode.matcherIndex];
                        matcher.matchesValue(node);
                        for (AttrImpl attr = ((ElementImpl)node.asInternalNode()).getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
                            if (matcher.matchesAttribute((Node) attr)) {
                                result = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // fall through
            default:
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unknown predicate type/subtype: " + pnode.axis + "/" + pnode.nodeTestType);
        }
        return result != pnode.negated;
    }

    /**
     * On first use, every node of the sub-plan is collected into a set that is cached on the
     * condition node. The sub-plan's lookup is consumed then, and each later check is a set
     * lookup.
     */
    private boolean inKeySet(XPathValue node, PathStepNode condition) {
        HashSet<XPathValue> set = condition.seenValues;
        if (set == null) {
            set = new HashSet<XPathValue>();
            condition.seenValues = set;
            set.clear();
            PathStepNode lookup = condition.left;
            XPathValue value;
            while ((value = nextLookupNode(lookup)) != null) {
                set.add(value);
            }
        }
        return set.contains(node);
    }

    private boolean matchesNodeStep(XPathValue node, PathStepNode step) {
        return matchesStep(node, step) && matchesQualifier(node, step) && (step.left == null || matchesCondition(node, step, step.left));
    }

    /**
     * Interprets plan conditions. Axis 2 tests the node, 3 its parent, 4 a proper ancestor, 5 the
     * node or an ancestor, 6 a path predicate, 7 both children, 9 membership and 10
     * non-membership. Membership tests skip the visibility check.
     */
    private boolean matchesCondition(XPathValue node, PathStepNode step, PathStepNode condition) {
        if (condition == null) {
            return true;
        }
        switch (condition.axis) {
            case 2:
                return isVisible(node) && matchesNodeStep(node, condition);
            case 3:
                return isVisible(node) && matchesNodeStep(node.getParentNode(), condition);
            case 4:
                if (! isVisible(node)) {
                    return false;
                }
                do {
                    node = node.getParentNode();
                    if (node == null) {
                        return false;
                    }
                } while (!matchesNodeStep(node, condition));
                return true;
            case 5:
                if (! isVisible(node)) {
                    return false;
                }
                while (! matchesNodeStep(node, condition)) {
                    node = node.getParentNode();
                    if (node == null) {
                        return false;
                    }
                }
                return true;
            case 6:
                return isVisible(node) && matchesPredicateNode(node, step, condition.function);
            case 7:
                return matchesCondition(node, step, condition.left) && matchesCondition(node, step, condition.right);
            case 9:
                return inKeySet(node, condition);
            case 10:
                return ! inKeySet(node, condition);
            default:
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }
    }

    private boolean matchesQualifier(XPathValue node, PathStepNode step) {
        return matchesCondition(node, step, step.right);
    }

    /**
     * Finds the next node reachable from previous through a chain of plan steps, keeping each
     * step's position in step.expression between calls. For each candidate of this step, the next
     * step's matches are used up first, and only the last step's node is returned.
     */
    private XPathValue nextMatchingNode(PathStepNode step, XPathValue previous) {
        PathStepNode nextStep = step.left;
        do {
            if (nextStep != null && step.expression != null) {
                XPathValue node = nextMatchingNode(nextStep, step.expression);
                if (node != null) {
                    return node;
                }
            }
            do { // Select next value by axis
                // A fresh step starts at previous for axes 2 and 5, at its parent for 3 and 4, and
                // at its owner document for 8.
                if (step.expression == null) {
                    switch (step.axis) {
                        case 2:
                        case 5:
                            step.expression = previous;
                            break;
                        case 3:
                        case 4:
                            step.expression = previous.getParentNode();
                            break;
                        case 8:
                            step.expression = previous.getOwnerDocument();
                            break;
                        default:
                            break;
                    }
                } else {
                    // Axes 2, 3 and 8 yield one candidate at most. Axes 4 and 5 keep climbing
                    // parents until none are left.
                    switch (step.axis) {
                        case 2:
                        case 3:
                        case 8:
                            step.expression = null;
                            break;
                        case 4:
                        case 5:
                            step.expression = step.expression.getParentNode();
                            break;
                        default:
                            break;
                    }
                }
                if (step.expression == null) {
                    return null;
                }
            } while (!matchesStep(step.expression, step) || !matchesQualifier(step.expression, step));
        } while (nextStep != null);
        return step.expression;
    }

    // Given an index and key, return a node iterator.
    // Can do a fulltext index straightaway.
    private MinetraNodeIteratorIf lookupIndexNodes(BaseIndex index, Object key, String options) {
        // Full-text indexes (types 7 and 9) take the key as a query string with options. Other
        // indexes are looked up by exact key.
        PrintStream out = DebugOptions.getOutputStream(pathExpr.getSetting(), 3);
        if (out != null) {
            out.println("Looking up \"" + key + "\" in index \"" + index.getName() + "\"");
        }
        if (index.getType() == 7 || index.getType() == 9) {
            return FullTextQueries.searchIndex((String) key, (SearchIndex) index, options, context.getSession());
        } else {
            return index.getNodesByKey(key);
        }
    }

    /**
     * Debug text for one component. A missing or identical end prints the start alone, a missing
     * start prints the end alone, and otherwise a bracketed interval. For example, start 1, end 9,
     * exclusive start gives "(1,9]".
     */
    private static void appendRange(StringBuffer buf, Object start, Object end, boolean startExclusive, boolean endExclusive) {
        if (end == null || end == start) {
            buf.append(start);
        } else {
            if (start == null) {
                buf.append(end);
            } else {
                buf.append(startExclusive ? '(' : '[');
                buf.append(start);
                buf.append(',');
                buf.append(end);
                buf.append(endExclusive ? ')' : ']');
            }
        }
    }

    /**
     * Multi-component keys are printed as a list of per-component ranges, padding the shorter list
     * with nulls.
     */
    private static String formatRange(int numIndexValues, Object start, Object end, boolean startExclusive, boolean endExclusive) {
        StringBuffer buf = new StringBuffer();
        if (start instanceof List || end instanceof List) {
            List startList = (List) start;
            List endList = (List) end;
            int startSize = (startList == null) ? 0 : startList.size();
            int endSize = (endList == null) ? 0 : endList.size();
            int maxSize = Math.max(startSize, endSize);
            buf.append('[');
            for (int i = 0; i < maxSize; i++) {
                if (i != 0) {
                    buf.append(", ");
                }
                Object startObject = (startList == null || i >= startSize) ? null : startList.get(i);
                Object endObject = (endList == null || i >= endSize) ? null : endList.get(i);
                appendRange(buf, startObject, endObject, startExclusive, endExclusive);
            }
            buf.append(']');

        } else {
            appendRange(buf, start, end, startExclusive, endExclusive);
        }
        return buf.toString();
    }

    // Opens an iterator over the index keys in the given range.
    private MinetraIndexKeyIteratorIf openKeyIterator(PathStepNode lookup, Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
        PrintStream out = DebugOptions.getOutputStream(pathExpr.getSetting(), 3);
        if (out != null) {
            out.println("Looking up \"" + formatRange(lookup.position, start, end, startExclusive, endExclusive) + "\" in index \"" + lookup.index.getName() + "\"");
        }
        return lookup.index.openKeyIterator(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
    }

    /**
     * Loads lookup.nodeIterator with the next batch of index nodes. It returns false only when the
     * tuple sequence is missing or used up. A true result with a null nodeIterator makes
     * nextLookupNode call again.
     */
    private boolean advanceLookup (PathStepNode lookup) {
        while (true) {
            // If there's a key range iterator, try to get new nodes from it
            if (lookup.indexKeyIterator != null && lookup.indexKeyIterator.hasNext()) {
                if (sortKeyState != null) {
                    Object key = lookup.indexKeyIterator.next();
                    sortKeyState.setKey(key, lookup.position);
                } else {
                    lookup.indexKeyIterator.next();
                }
                lookup.nodeIterator = lookup.indexKeyIterator.getNodes();
                return true;
            }
            KeyTupleIterator valueIterator = lookup.sequence;
            if (valueIterator == null) {
                return false;
            }
            List key = valueIterator.nextTuple();
            if (key == null) {
                return false;
            }
            // A single-component index is looked up with the bare value instead of a one-element
            // list.
            Object keyObject = (lookup.position == 1) ? key.get(0) : key;

            // The start key is a prefix if it has fewer values than the index,
            // or if its last value is null
            boolean startPrefix;
            // For example, with two key components, [x] and [x, null] are prefixes, and [x, y] is
            // a full key.
            if (key.size() < lookup.position) {
                startPrefix = true;
            } else if (key.size() == lookup.position) {
                startPrefix = key.get(key.size() - 1) == null;
            } else {
                startPrefix = false;
            }

            if (lookup.found) {
                // If the range limit was already exceeded, skip this key
                int lastKeyOutOfRange = valueIterator.getSign();
                // A tuple whose sign shows it already lies beyond the range limit is skipped.
                if (lastKeyOutOfRange == ((lookup.flagM) ? -1 : 1)) {
                    lookup.indexKeyIterator = null;
                    continue;
                }
                boolean endPrefix;
                Object endKeyObject;
                if (lookup.cachedValue == null) {
                    // Without a cached end key, the range ends at the tuple's components before
                    // the range component, and is open when the range is the first component.
                    endKeyObject = (valueIterator.getRangeNodeIdx() == 0) ? null : key.subList(0, valueIterator.getRangeNodeIdx());
                    endPrefix = true;
                } else {
                    if (lookup.position == 1) {
                        endKeyObject = lookup.cachedValue;
                    } else {
                        List endKey = new ArrayList(key);
                        endKey.set(valueIterator.getRangeNodeIdx(), lookup.cachedValue);
                        endKeyObject = endKey;
                    }
                    endPrefix = startPrefix;
                }

                // The start is excluded only for a strict range whose tuple is within range (sign
                // 0).
                boolean startExclusive = lookup.flagK && lastKeyOutOfRange == 0;
                lookup.indexKeyIterator = openKeyIterator(lookup, keyObject, endKeyObject, startPrefix, endPrefix, startExclusive, lookup.flagL, lookup.flagM);
                continue;
            }
            if (lookup.flagN) {
                // The prefix component is the one before the range component, or the first
                // component when there is no range.
                int index = (valueIterator.getRangeNodeIdx() == -1) ? 0 : valueIterator.getRangeNodeIdx() - 1;
                String prefix = (String)key.get(index);
                Object endKey = (index == 0) ? null : key.subList(0, index);
                MinetraIndexKeyIteratorIf iterator = openKeyIterator(lookup, keyObject, endKey, startPrefix, true, false, false, false);
                lookup.indexKeyIterator = new PrefixKeyIterator(prefix, iterator, (lookup.position == 1) ? -1 : index);
                continue;
            }
            // In exact-key mode a non-zero sign ends this call with no nodes.
            if (valueIterator.getSign() != 0) {
                break;
            }
            if (!startPrefix) {
                lookup.nodeIterator = lookupIndexNodes(lookup.index, keyObject, lookup.name);
                return true;
            }
            // A partial key is scanned as a prefix range from the key to itself.
            lookup.indexKeyIterator = openKeyIterator(lookup, key, key, true, true, false, false, false);
        }
        lookup.nodeIterator = null;
        return true;
    }

    /**
     * Everything is visible at access level 0. Otherwise visibility follows the readable authority
     * of the node's document, or of the node itself when it has no document.
     */
    private boolean isVisible(XPathValue node) {
        DomNode domNode = node.asInternalNode();
        AbstractSession session = domNode.getSession();
        if (session.getAccessLevel() == 0) {
            return true;
        }
        AbstractLibraryNode lc = domNode.getDocumentFallback();
        if (lc == null) {
            lc = (AbstractLibraryNode)node;
        }
        return lc.getAuthority().isReadable();
    }

    /**
     * Returns the next node produced by a lookup node together with its step chain, or null when
     * the index lookups are used up.
     */
    private XPathValue nextLookupNode(PathStepNode lookup) {
        PathStepNode firststep = lookup.left;
        while (true) {
            // The current lookup node may still have matches for the following steps
            if (firststep != null && lookup.expression != null) {
                XPathValue node = nextMatchingNode(firststep, lookup.expression);
                if (node != null) {
                    return node;
                }
            }

            while (true) {
                if (lookup.nodeIterator == null || !lookup.nodeIterator.hasNext()) {
                    if (!advanceLookup(lookup)) {
                        return null;
                    }
                    continue;
                }
                lookup.expression = (XPathValue)lookup.nodeIterator.next();
                // With flagU, only documents are accepted, or type 203 nodes when blobs are used.
                // Everything else the index returns is skipped.
                if (lookup.flagU && lookup.expression.getNodeType() != 9 &&
                    (!pathExpr.isUsingBlobs() || lookup.expression.getNodeType() != 203))
                {
                    continue;
                }
                // The namebase is only updated when qualifiers or further steps will match qnames
                // against this node.
                if (lookup.right != null || currentStep.left != null) {
                    updateNamebase(lookup.expression);
                }
                if (matchesQualifier(lookup.expression, lookup) && isVisible(lookup.expression)) {
                    if (firststep == null) {
                        return lookup.expression;
                    }
                    break;
                }
            }
        }
    }

    /**
     * A node without a namebase leaves needsNodeCheck unchanged. The qnames are checked again only
     * when the namebase differs from the last one.
     */
    private void updateNamebase(XPathValue node) {
        NameTable newNamebase = node.getNamebase();
        if (newNamebase == null) {
            return;
        }
        // Recheck all QNames when the namebase changes, because bindings
        // to element or attribute names may differ between namebases.

        if (lastNamebase != null && lastNamebase.equals(newNamebase)) {
            return;
        }
        lastNamebase = newNamebase;
        needsNodeCheck = matchesAllQNames(node);
    }

    /**
     * Starts a walk from the next walk top. It returns false when no top is left for this context
     * node, leaving currentMatcher null.
     */
    private boolean advanceWalk(boolean first) {
        currentMatcher = null;
        XPathValue newWalkTop;
        do { // Skip walk tops whose namebase doesn't match the qnames
            if (queryPlan == null) {
                // Without a plan, only the first call per context node walks from the node itself.
                // A type-201 node is never a walk top.
                if (!first || currentNode.getNodeType() == 201) {
                    return false;
                }
                updateNamebase(currentNode);
                newWalkTop = currentNode;
                first = false;
            } else {
                newWalkTop = nextLookupNode(queryPlan);
                if (newWalkTop == null) {
                    return false;
                }
            }
        } while (!needsNodeCheck);
        // Without a plan, the root predicate still has to be checked on the context node at its
        // position.
        if (queryPlan == null) {
            XPathStep prednode = pathExpr.getRoot().right;
            if (prednode != null && !matchesPredicate(prednode, currentNode, position)) {
                return false;
            }
        }
        currentMatcher = new PathStepIterator(this, currentStep.left, newWalkTop);
        return true;
    }

    /**
     * Returns the next result of the current walk, moving on to further walk tops of the same
     * context node. It returns null when all are used up. A walk must already be active, because
     * currentMatcher is used before advanceWalk.
     */
    private XPathValue nextResult() {
        do {
            XPathValue current = currentMatcher.nextNode();
            if (current != null) {
                return current;
            }
        } while (advanceWalk(false));
        return null;
    }

    /**
     * Without a plan, nothing is buffered, and nextOrdered streams nextResult directly.
     * ORDERED_NONDISTINCT buffers one context node's results in a fresh tree. DISTINCT_LIMITED
     * resets seenNodes, so duplicates are only removed within one context node.
     */
    private void prepareSortedResults() {
        if (currentNode == null || queryPlan == null) {
            return;
        }
        if (orderType == ORDERED_NONDISTINCT) {
            sortedResults = new SplayTree();
            XPathValue value;
            while ((value = nextResult()) != null) {
                sortedResults.add(value);
            }
        } else if (orderType == DISTINCT_LIMITED) {
            seenNodes = new HashSet<XPathValue>();
        }
    }

    /**
     * Uses up each context node in turn and prepares the buffer for the next one. The sorted
     * buffer is used only when that context node has a plan.
     */
    private XPathValue nextOrdered() {
        while (currentNode != null) {
            XPathValue value = (queryPlan == null) ? nextResult() : sortedResults.removeFirst();
            if (value != null) {
                return value;
            }
            advanceContext();
            prepareSortedResults();
        }
        return null;
    }

    private XPathValue nextUnordered() {
        while (currentNode != null) {
            XPathValue value = nextResult();
            if (value != null) {
                return value;
            }
            advanceContext();
        }
        return null;
    }

    /**
     * seenNodes.add returns false for a node already returned, so repeated nodes are skipped
     * across all context nodes.
     */
    private XPathValue nextDistinct() {
        XPathValue value;
        do {
            value = nextUnordered();
        } while (value != null && ! seenNodes.add(value));
        return value;
    }

    /**
     * Results are only checked for duplicates when the current context node has a query plan.
     * Walked results pass unchecked.
     */
    private XPathValue nextDistinctOrdered() {
        while (currentNode != null) {
            XPathValue value;
            do {
                value = nextResult();
            } while (queryPlan != null && value != null && ! seenNodes.add(value));
            if (value != null) {
                return value;
            }
            advanceContext();
            prepareSortedResults();
        }
        return null;
    }

    /**
     * Returns the next result, or null at the end. Only SORT_DISTINCT reads a buffer filled in the
     * constructor.
     */
    public XPathValue nextValue() {
        XPathValue value;
        switch (orderType) {
            case SORT_DISTINCT:
                value = sortedResults.removeFirst();
                break;
            case ORDERED_NONDISTINCT:
                value = nextOrdered();
                break;
            case DISTINCT_UNORDERED:
                value = nextDistinct();
                break;
            case DISTINCT_LIMITED:
                value = nextDistinctOrdered();
                break;
            case NONDISTINCT_UNORDERED:
                value = nextUnordered();
                break;
            case EMPTY_RESULT:
                value = null;
                break;
            default:
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "Unknown order type: " + orderType);
        }
        return value;
    }

    /**
     * True for a wrapped, non-negated position predicate on the root step: an exact position of 0
     * or more, or a limit of at most 1.
     */
    private boolean hasLastStepRange() {
        XPathStep prednode = pathExpr.getRoot().right;
        if (prednode != null && !prednode.negated && prednode.axis == 4 && prednode.wrapped) {
            ValueSequence pred = predicateStates[prednode.sourceIndex];
            if (prednode.nodeTestType == 0) {
                return pred.position >= 0;
            } else {
                return pred.position <= 1;
            }
        }
        return false;
    }

    /**
     * EMPTY_RESULT reports all four bits. A single-step path passes through stepIterator's flags,
     * or all four bits under hasLastStepRange. Other modes always set bit 1, add bit 2 for sorted
     * modes or planless walks whose input has bit 8, and add bit 4 for children-only paths whose
     * input has bit 4. For example, SORT_DISTINCT on a children-only path with input flags 4 gives
     * 7.
     */
    public int getFlags() {
        if (orderType == EMPTY_RESULT) {
            return 15;
        }
        int p = stepIterator.getFlags();
        if (orderType == NONDISTINCT_UNORDERED) {
            return (hasLastStepRange()) ? 15 : p;
        }
        int r = 1;
        // queryPlan is read at call time, so the answer can differ from one context node to the
        // next.
        if (orderType == SORT_DISTINCT || orderType == ORDERED_NONDISTINCT || (queryPlan == null && (p & 8) != 0)) {
            r |= 2;
        }
        if (pathExpr.isChildrenOnly() && (p & 4) != 0) {
            r |= 4;
        }
        return r;
    }

    public ValueSequence getPredicateState(int exprId) {
        return predicateStates[exprId];
    }

    public ExpandedName.Matcher getQNameMatcher(int qnameId) {
        return qnameMatchers[qnameId];
    }
    /**
     * Moves to the next context node that yields at least one walk, building its query plan on the
     * way. It leaves currentNode null when none remains.
     */
    private void advanceContext() {
        do {
            if (contextRoot == null) {
                XPathStep prednode = pathExpr.getRoot().right;
                // A wrapped position limit stops reading early. For example, with pred.position 3,
                // once position is 3 the next call ends the context without reading stepIterator.
                if (prednode != null && prednode.axis == 4 && prednode.wrapped && !prednode.negated) {
                    ValueSequence pred = predicateStates[prednode.sourceIndex];
                    if (pred.position >= 0 && position >= pred.position) {
                        currentNode = null;
                        return;
                    }
                }
                currentNode = stepIterator.nextValue();
                position++;
            } else {
                // When the previous node got a query plan, its children are not walked.
                boolean skipChildren = (queryPlan != null);
                currentNode = nextReadableNode(currentNode, skipChildren);
            }
            if (currentNode == null) {
                break;
            }
            createQueryPlan();
            // Without a plan, the walk has to cover the whole path from the context node.
            if (queryPlan == null) {
                currentStep = pathExpr.getRoot();
            }
        } while (!advanceWalk(true));
    }
}
