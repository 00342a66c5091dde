/*
 * Turns an XQuery syntax tree of QueryAstNode nodes into a compiled XQueryFunctionModule. Prolog
 * nodes set module settings, declared variables become global bindings, declared functions become
 * CompiledFunction objects, and the main expression becomes an ExpressionBase tree. Each rule
 * consumes one subtree, leaves the following sibling in _retTree and returns what it built, so
 * callers read _retTree after every call. nextVarAddress hands out local slots and liveVarFlags
 * tracks which slots a subexpression reads; each ParseLocation captures that set. Path, for and
 * where shapes that OptimizationRules accepts are built as linked XPathStep chains instead. While
 * inputState.guessing is above zero, rules only match the tree.
 */
package minetra;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import java.util.ArrayList;
import java.util.Map;

/**
* XQueryTreeParser implements the AST parser for XQuery.
*/
public class XQueryTreeParser extends TreeParser
{
    /**
     * Imported modules keyed by name. parseQueryModule copies each module's parameters to the
     * front of globalVarBindings, before any declared variable, and passes the map on to the
     * resulting module. When the map is null, nothing is copied.
     */
    public Map<String, XQueryFunctionModule> modules;
    /**
     * Set from the text of a Kmodule_namespace prolog node and passed to the XQueryFunctionModule
     * constructor; it stays null when no such node appears.
     */
    public String moduleName = null;
    /**
     * A Kdefault_function prolog node overwrites this value. Only the value in place when the main
     * expression is reached goes into the module.
     */
    public String defaultFunctionNamespace = "http://www.w3.org/2003/05/xpath-functions";
    /**
     * Next free local slot. allocateVarAddress and assignVarAddress only increment it, and
     * releaseVarLive never lowers it, so within one function body or main expression each
     * allocated binding gets its own slot. Its final value is the frame size passed to
     * CompiledFunction and XQueryFunctionModule.
     */
    private int nextVarAddress;
    /** The slots that the locals of the declared variables' expressions take (they run in the main context). */
    private int declaredVarAddresses;
    // one flag per variable address that is referenced inside the expression being parsed
    private boolean[] liveVarFlags;
    /**
     * Global variables in slot order. Imported modules' parameters come first, then each declared
     * variable paired with its compiled expression; a declared variable's index is its position in
     * this list.
     */
    private ArrayList<Pair<NameBinding, ExpressionBase>> globalVarBindings = new ArrayList<>();

    /**
     * Called before each function body, each declared variable and the main expression; a function
     * body numbers its variables from 0.
     */
    private void resetVarAddresses() {
        nextVarAddress = 0;
        // Clearing the live set stops references recorded while parsing one body from appearing in
        // the ParseLocations of the next.
        liveVarFlags = null;
    }

    /**
     * Only a binding whose slot field is positive takes a new address; any other binding keeps
     * whatever index it already holds and uses no address. The binding rules call this after
     * parsing the bound expression and before parsing the scope, so the bound expression's own
     * locals get lower numbers. Example: in a fresh body, for a let whose bound expression
     * contains a for over $y, $y gets slot 0 and the let variable gets slot 1.
     */
    private void allocateVarAddress(NameBinding var) {
        if (var.slot > 0) {
            var.index = nextVarAddress++;
        }
    }

    /**
     * Takes the next slot whatever the slot field says. Function parameters use it, so they occupy
     * slots 0 to nargs-1 in declaration order.
     */
    private void assignVarAddress(NameBinding var) {
        var.index = nextVarAddress++;
    }

    /**
     * Records a reference to a local variable. For a VARIABLE node, parseExpr has just set
     * liveVarFlags to null, so the array only needs this one flag; parseExpr then merges it into
     * the enclosing set. A new array, at least index+1 long and keeping any flags already set, is
     * always built rather than writing into the current one.
     */
    private void markVarLive(NameBinding var) {
        int address = var.index;
        // The array grows only as far as needed. With {T} live, a reference to address 3 gives
        // {T,F,F,T}. With {T,F,T}, a reference to address 1 keeps length 3 and gives {T,T,T}.
        int len = (liveVarFlags == null) ? address+1 : Math.max(liveVarFlags.length, address+1);
        boolean[] vars = new boolean[len];
        if (liveVarFlags != null)
            System.arraycopy(liveVarFlags, 0, vars, 0, liveVarFlags.length);
        vars[address]  = true;
        liveVarFlags = vars;
    }

    /**
     * Drops a variable from the live set when its scope ends. The array is then cut down so that
     * it ends on the highest address still live; null means nothing is live. Only an address that
     * is in range and currently set has any effect. Example: {T,F,T} with address 2 gives {T}.
     * {T,F,T} with address 0 gives {F,F,T}. {F,F,T} with address 2 gives null. A new array is
     * built each time, so an array already captured by a ParseLocation is never written to.
     */
    private void releaseVarLive(NameBinding var) {
        if (liveVarFlags != null) {
            int address = var.index;
            if (address >= 0 && address < liveVarFlags.length && liveVarFlags[address]){
                // find last live var
                int max = liveVarFlags.length-1;
                // Walks down from the top, skipping the address being released and every address
                // that is not live. max stops on the highest other live address, or reaches -1
                // when the released address was the only one.
                while (max >= 0 && (max == address || !liveVarFlags[max])) {
                    max--;
                }
                if (max == -1) {
                    liveVarFlags = null;
                } else {
                    max++;
                    boolean[] vars = new boolean[max];
                    System.arraycopy(liveVarFlags, 0, vars, 0, max);
                    // After trimming, an address at or above max has already dropped off the end,
                    // so only a lower address needs clearing.
                    if (address < max)
                        vars[address] = false;
                    liveVarFlags = vars;
                }
            }
        }
    }

    /**
     * Each expression object gets the node's setting and line plus the live set at the moment of
     * the call. Binding rules call this only after releasing their own variables, so a clause's
     * location lists the outer slots its parts read but not the slots it binds. The array is
     * handed over as is; this works because each update of liveVarFlags builds a new array.
     */
    private ParseLocation makeLocation(QueryAstNode ast) {
        return new ParseLocation(ast.getSetting(), ast.getLine(), liveVarFlags);
    }

    /**
     * Hooks step under node. A step whose axis is 1, 2 or 3 continues the path through node.left;
     * these are the values parseOptimizableAxis and parseOptimizableVarAxis derive from the child,
     * descendant and descendant-or-self tokens. Any other step is a condition on node and goes to
     * node.right. A second condition does not replace the first: both become children of a new
     * node with axis 6, the value the Kand branch of parseOptimizableCondition also uses. Example:
     * right holds A and B arrives, so right becomes 6(A,B); then C gives 6(6(A,B),C).
     */
    private void appendStep(XPathStep node, XPathStep step) {
        switch (step.axis) {
        case 1:
        case 2:
        case 3:
            // A continuation replaces any earlier left link rather than combining with it.
            node.left = step;
            break;
        default:
            if (node.right == null) {
                node.right = step;
            } else {
                XPathStep andnode = new XPathStep();
                andnode.axis = 6;
                andnode.left  = node.right;
                andnode.right = step;
                node.right = andnode;
            }
            break;
        }
    }

    /**
     * ANTLR reads tokenNames to print token types by name in recognition error messages.
     */
    public XQueryTreeParser() {
        tokenNames = _tokenNames;
    }

    /**
     * Puts this parser in guessing mode: rules only match the tree and run no actions, as in a
     * syntactic predicate (OptimizationRules tries the optimizable rules so).
     */
    public void startGuessing() {
        inputState.guessing++;
    }

    /**
     * Reads the module's top-level siblings in one loop. Each prolog node is handled and skipped,
     * and the first node of any other type is taken as the main expression, which ends the loop.
     * Declared variables get global indexes in the order they appear, and functions are added to
     * functionList in that order too. The returned module is null while guessing.
     */
    public final XQueryFunctionModule parseQueryModule(AST _t) throws RecognitionException {
        QueryAstNode parseQueryModule_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XQueryFunctionModule result = null;
        ExpressionBase e = null;
        ArrayList<CompiledFunction> functionList = new ArrayList<>();
        int nargs = 0;
        StaticContextSettings staticContext = new StaticContextSettings();

        // Imported parameters go first, so they hold indexes 0 to n-1. With two imported
        // parameters, the first declared variable below gets index 2.
        if (modules != null) {
            for (XQueryFunctionModule query : modules.values()) {
                globalVarBindings.addAll(query.getParameters());
            }
        }
        while (true) {
            if (_t==null)   _t=ASTNULL;
            switch (_t.getType()) {
            case 27:
            {
                QueryAstNode kmns = (QueryAstNode)_t;
                match(_t,27);
                _t = _t.getNextSibling();
                if (inputState.guessing == 0) {
                    // Only the node's own text is read; the node is consumed without looking at
                    // any children.
                    this.moduleName = kmns.getText();
                }
                continue;
            }
            case 33:
            {
                AST root = _t;
                QueryAstNode bu = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,33);
                _t = _t.getFirstChild();
                if (inputState.guessing == 0) {
                    staticContext.setBaseUri(bu.label);
                }
                // The base URI comes from the node's label. Its children are skipped by jumping
                // from the saved root to its next sibling.
                _t = root.getNextSibling();
                continue;
            }
            case 39:
            {
                AST root = _t;
                QueryAstNode v = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,39);
                _t = _t.getFirstChild();
                // A declared variable's expression runs in the main context, so its locals are
                // numbered after those of every earlier declared variable, starting from
                // declaredVarAddresses instead of 0. Example: if the first declaration's
                // expression used slots 0 and 1, the second one starts at 2.
                resetVarAddresses(); nextVarAddress = declaredVarAddresses;
                e=parseExpr(_t);
                _t = _retTree;
                // Saving the high-water mark lets the next declaration and the main expression
                // continue above it. The main expression's final nextVarAddress, and so its frame,
                // therefore also covers every declared variable's locals.
                declaredVarAddresses = nextVarAddress;
                if (inputState.guessing == 0) {
                    // The index is the position the pair is about to take in globalVarBindings.
                    // The VARIABLE case passes this index to DeclaredVariableExpression for a
                    // binding marked as declared.
                    v.leftExpr.index = globalVarBindings.size();
                    globalVarBindings.add(new Pair<>(v.leftExpr, e));
                }
                _t = root.getNextSibling();
                continue;
            }
            case 185:
            {
                QueryAstNode kd = (QueryAstNode)_t;
                match(_t,185);
                _t = _t.getNextSibling();
                if (inputState.guessing == 0) {
                    // A later Kdefault_function node overwrites an earlier one.
                    this.defaultFunctionNamespace = kd.getText();
                }
                continue;
            }
            case 186:
            {
                AST root = _t;
                QueryAstNode c = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,186);
                _t = _t.getFirstChild();
                if (inputState.guessing == 0) {
                    // As with the base URI, the collation comes from the node's label and the
                    // children are skipped.
                    staticContext.setDefaultCollation(c.label);
                }
                _t = root.getNextSibling();
                continue;
            }
            case 198:
            {
                AST root = _t;
                QueryAstNode f = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,198);
                _t = _t.getFirstChild();
                if (inputState.guessing == 0) {
                    // Function parameters start again at slot 0, and the body's own locals follow
                    // them. Both the reset and the parameter count happen only outside guessing.
                    resetVarAddresses(); nargs = 0;
                }
                // A function declaration's first child must be a PARAMLIST. Each BINDVAR child of
                // it is one parameter, and the first child of any other type ends the list.
                AST paramList = _t;
                QueryAstNode paramListNode = (QueryAstNode)_t;
                match(_t,5);
                // A separate cursor walks the parameters, so _t can go back to the PARAMLIST and
                // step to its sibling, which is the function body.
                AST param = _t.getFirstChild();
                while (true) {
                    if (param==null)   param=ASTNULL;
                    if (param.getType() != 12) {
                        break;
                    }
                    QueryAstNode b = (QueryAstNode)param;
                    match(param,12);
                    param = param.getNextSibling();
                    if (inputState.guessing == 0) {
                        // Example: for a function with parameters $a and $b, $a gets slot 0, $b
                        // gets slot 1 and nargs ends at 2. A body variable with a positive slot
                        // would then get slot 2.
                        assignVarAddress(b.leftExpr); nargs++;
                    }
                }
                _t = paramList;
                _t = _t.getNextSibling();
                e=parseExpr(_t);
                _t = _retTree;
                if (inputState.guessing == 0) {
                    // nextVarAddress after the body is the frame size the function needs: its
                    // parameters plus every local the body allocated.
                    functionList.add(new CompiledFunction(f.qname, nargs, e, nextVarAddress));
                }
                _t = root.getNextSibling();
                continue;
            }
            default:
            {
                if (inputState.guessing == 0) {
                    // The main expression numbers its variables after the declared variables'
                    // locals, independent of any function declared before it.
                    resetVarAddresses(); nextVarAddress = declaredVarAddresses;
                }
                // NULL_TREE_LOOKAHEAD (type 3) means no main expression follows. A node type
                // outside the listed expression tokens is a recognition error.
                if (_t==null)   _t=ASTNULL;
                switch (_t.getType()) {
                case 3:
                    break;
                case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 21: case 22: case 25: case 28: case 29: case 30: case 41:
                case 45: case 48: case 52: case 53: case 55: case 65: case 66: case 68: case 72: case 75:
                case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85:
                case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
                case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 104: case 105:
                case 106: case 116: case 121: case 122: case 123: case 124: case 125: case 126: case 127:
                case 129: case 130: case 131: case 132: case 133: case 134: case 146: case 147: case 148:
                case 154: case 156: case 161: case 163: case 166: case 169: case 172: case 173: case 174:
                case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
                case 190: case 193:
                    e=parseExpr(_t);
                    _t = _retTree;
                    break;
                default:
                    throw new NoViableAltException(_t);
                }
                if (inputState.guessing==0) {
                    // The module receives the main expression's frame size and the
                    // globalVarBindings list. functionList holds the functions in declaration
                    // order.
                    result = new XQueryFunctionModule(moduleName, defaultFunctionNamespace, e, nextVarAddress, globalVarBindings, functionList, modules, staticContext);
                }
                _retTree = _t;
                return result;
            }
            }
        }
    }

    /**
     * Parses one expression and folds the slots it reads into the enclosing live set. The caller's
     * set is saved and liveVarFlags cleared, so the child records only its own references.
     * Afterwards the two sets are ORed into a new array as long as the longer one. Example: outer
     * {T,F} and child {F,F,T} give {T,F,T}. If the outer set was null, the child's set simply
     * stays; if the child read nothing, the outer set is restored unchanged.
     */
    public final ExpressionBase parseExpr(AST _t) throws RecognitionException {
        QueryAstNode parseExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        boolean[] oldVars = liveVarFlags;
        liveVarFlags = null;

        result=parseExprSingle(_t);
        _t = _retTree;
        if (inputState.guessing == 0 && oldVars != null) {
        if (liveVarFlags == null) {
            liveVarFlags = oldVars;
        } else {
            int i;
            int oldlen = oldVars.length;
            int newlen = liveVarFlags.length;
            boolean[] vars;

            // The longer array sets the length. Positions past the end of the shorter one copy the
            // longer one's flags unchanged.
            if (oldlen < newlen) {
                vars = new boolean[newlen];
                for (i = 0; i < oldlen; i++) {
                vars[i] = oldVars[i] | liveVarFlags[i];
                }
                for (i = oldlen; i < newlen; i++) {
                vars[i] = liveVarFlags[i];
                }
            } else {
                vars = new boolean[oldlen];
                for (i = 0; i < newlen; i++) {
                vars[i] = oldVars[i] | liveVarFlags[i];
                }
                for (i = newlen; i < oldlen; i++) {
                vars[i] = oldVars[i];
                }
            }
            liveVarFlags = vars;
        }}
        _retTree = _t;
        return result;
    }

    /**
     * Dispatches on the node type to one builder per XQuery construct. Most cases share one shape:
     * remember the root, descend to the first child, parse each operand with parseExpr in child
     * order, jump to the root's next sibling, then build the result. The location is usually taken
     * after the operands, so its live set includes theirs. Types not listed in the switch go to
     * the default branch, which tries the optimized forms first.
     */
    public final ExpressionBase parseExprSingle(AST _t) throws RecognitionException {
        QueryAstNode parseExprSingle_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        QueryAstNode cont6 = null;
        ExpressionBase result = null;
        ExpressionBase e1 = null;
        ExpressionBase e2 = null;
        ExpressionBase e3 = null;
        String options = null;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 4:
        {
            QueryAstNode eseq = (QueryAstNode)_t;
            match(_t,4);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // EMPTYSEQ has no operands; only the node itself is consumed.
                result = new EmptySequenceExpression(makeLocation(eseq));
            }
            break;
        }
        case 9:
        {
            QueryAstNode d = (QueryAstNode)_t;
            match(_t,9);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // A DOCUMENT node builds a ContextIterator from the location alone; the cursor
                // moves to the next sibling without reading children.
                result = new ContextIterator(makeLocation(d));
            }
            break;
        }
        case 10:
        {
            AST root = _t;
            QueryAstNode um = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,10);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // UNARY_MINUS passes 1 and UNARY_PLUS passes 0 to the same
                // UnaryPlusMinusExpression class.
                result = new UnaryPlusMinusExpression(makeLocation(um), 1, e1);
            }
            break;
        }
        case 11:
        {
            AST root = _t;
            QueryAstNode up = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,11);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new UnaryPlusMinusExpression(makeLocation(up), 0, e1);
            }
            break;
        }
        case 13:
        {
            AST root = _t;
            QueryAstNode unordered = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,13);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new UnorderedExpression(makeLocation(unordered), e1);
            }
            break;
        }
        case 14:
        {
            AST root = _t;
            QueryAstNode f1 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,14);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new NotOperation(makeLocation(f1), e1);
            }
            break;
        }
        case 15:
        {
            AST root = _t;
            QueryAstNode f2 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,15);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // EXISTS builds ExistsEmptyExpr with true and EMPTY builds it with false; both
                // take one operand.
                result = new ExistsEmptyExpr(makeLocation(f2), e1, true);
            }
            break;
        }
        case 16:
        {
            AST root = _t;
            QueryAstNode f3 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,16);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new ExistsEmptyExpr(makeLocation(f3), e1, false);
            }
            break;
        }
        case 17:
        {
            result=parseGroupBy(_t);
            _t = _retTree;
            break;
        }
        case 18:
        {
            AST root = _t;
            QueryAstNode f5 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,18);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // A DISTINCT_VALUES node becomes an ordinary one-argument function call, which
                // FunctionRegistry resolves from the node's qname and scope.
                result = FunctionRegistry.createFunctionCall(makeLocation(f5), f5.qname, f5.scope, new ExpressionBase[]{e1});
            }
            break;
        }
        case 19:
        {
            AST root = _t;
            QueryAstNode f4 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,19);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            // After the two operands, an optional STRING_LITERAL gives the option text.
            // NULL_TREE_LOOKAHEAD means none, which leaves options null.
            if (_t==null)   _t=ASTNULL;
            switch (_t.getType()) {
            case 3:
                break;
            case 30:
            {
                QueryAstNode opts = (QueryAstNode)_t;
                match(_t,30);
                _t = _t.getNextSibling();
                if (inputState.guessing == 0) {
                    options = opts.getText();
                }
                break;
            }
            default:
                throw new NoViableAltException(_t);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new FtsExpr(makeLocation(f4), e1, e2, options);
            }
            break;
        }
        case 21:
        {
            AST root = _t;
            QueryAstNode md = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,21);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new MetadataValues(makeLocation(md), e1, e2);
            }
            break;
        }
        case 22:
        {
            result=parseTupleBinder(_t);
            _t = _retTree;
            break;
        }
        case 25:
        {
            result=parseContextAccess(_t);
            _t = _retTree;
            break;
        }
        case 29:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        {
            // EQUALS and the five tokens from NOT_EQUALS to GT_EQUALS all go to parseGeneralComp,
            // which maps the token to an operator number.
            result=parseGeneralComp(_t);
            _t = _retTree;
            break;
        }
        case 30:
        {
            QueryAstNode v5 = (QueryAstNode)_t;
            match(_t,30);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // STRING_LITERAL builds the literal from the node's text as given.
                result = new StringLiteral(makeLocation(v5), v5.getText());
            }
            break;
        }
        case 41:
        {
            QueryAstNode ext = (QueryAstNode)_t;
            match(_t,41);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // ExternalVarRef names the variable by qname only; no slot is allocated or marked
                // live.
                result = new ExternalVarRef(makeLocation(ext), ext.qname);
            }
            break;
        }
        case 45:
        {
            result=parseSequenceExpr(_t);
            _t = _retTree;
            break;
        }
        case 52:
        {
            result=parseLetExpr(_t);
            _t = _retTree;
            break;
        }
        case 53:
        {
            AST root = _t;
            QueryAstNode w = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,53);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // A Kwhere reached here, outside an optimizable for, builds a
                // ConditionalExpression from its two children in order.
                result = new ConditionalExpression(makeLocation(w), e1, e2);
            }
            break;
        }
        case 55:
        {
            result=parseOrderBy(_t);
            _t = _retTree;
            break;
        }
        case 65:
        {
            AST root = _t;
            QueryAstNode v6 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,65);
            _t = _t.getFirstChild();
            // For Ksome, the first child is parsed before the variable gets its slot, so slots
            // used inside it come first. The variable is live only while the second child is
            // parsed, and it is released before the location is taken.
            e1=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                allocateVarAddress(v6.leftExpr);
            }
            e2=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                releaseVarLive(v6.leftExpr);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // Opcode 0 selects the short constructor. Any other opcode also passes the node's
                // opcode, variant and qname. Ksome passes true as the second argument.
                if (v6.opcode == 0) {
                    result = new QuantifiedExpression(makeLocation(v6), true, v6.leftExpr.index, e1, e2);
                } else {
                    result = new QuantifiedExpression(makeLocation(v6), true, v6.leftExpr.index, e1, e2, v6.opcode, v6.variant, v6.qname);
                }
            }
            break;
        }
        case 66:
        {
            AST root = _t;
            QueryAstNode v7 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,66);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                allocateVarAddress(v7.leftExpr);
            }
            e2=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                releaseVarLive(v7.leftExpr);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                if (v7.opcode == 0) {
                    // Kevery mirrors Ksome but passes false.
                    result = new QuantifiedExpression(makeLocation(v7), false, v7.leftExpr.index, e1, e2);
                } else {
                    result = new QuantifiedExpression(makeLocation(v7), false, v7.leftExpr.index, e1, e2, v7.opcode, v7.variant, v7.qname);
                }
            }
            break;
        }
        case 68:
        {
            result=parseTypeSwitch(_t);
            _t = _retTree;
            break;
        }
        case 72:
        {
            AST root = _t;
            QueryAstNode kif = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,72);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            e3=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // Kif needs exactly three operand children, parsed and passed in order.
                result = new IfThenElseExpression(makeLocation(kif), e1, e2, e3);
            }
            break;
        }
        case 75:
        {
            AST root = _t;
            QueryAstNode kor = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,75);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // The Kor node (75) builds AndOrExpression with false; Kand (76) builds it with
                // true.
                result = new AndOrExpression(makeLocation(kor), false, e1, e2);
            }
            break;
        }
        case 76:
        {
            AST root = _t;
            QueryAstNode kand = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,76);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new AndOrExpression(makeLocation(kand), true, e1, e2);
            }
            break;
        }
        case 77:
        {
            AST root = _t;
            QueryAstNode in = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,77);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            // The type operand must be an ITEM node, whose opcode, variant and qname describe the
            // type. The location is taken from this ITEM node rather than from the Kinstanceof
            // node.
            QueryAstNode type5 = (QueryAstNode)_t;
            match(_t,20);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                result = new InstanceOfExpression(makeLocation(type5), type5.opcode, type5.variant,
                                              type5.qname, e1);
            }
            // Any further children after the ITEM node are skipped by this jump.
            _t = root.getNextSibling();
            break;
        }
        case 78:
        {
            AST root = _t;
            QueryAstNode tr = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,78);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            // Same shape as Kinstanceof: the type comes from an ITEM child, and the location comes
            // from that child too.
            QueryAstNode type2 = (QueryAstNode)_t;
            match(_t,20);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                result = new TreatAs(makeLocation(type2), type2.opcode, type2.variant,
                                 type2.qname, e1);
            }
            _t = root.getNextSibling();
            break;
        }
        case 79:
        {
            AST root = _t;
            QueryAstNode cab = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,79);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            QueryAstNode type17 = (QueryAstNode)_t;
            // Kcastable_as takes its target type from a QNAME child rather than an ITEM. The scope
            // comes from the operator node, and the last argument says whether the QNAME node's
            // variant equals 3.
            match(_t,28);
            _t = _t.getNextSibling();
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new CastableExpression(makeLocation(cab), type17.qname, cab.scope, e1,
                                                type17.variant == 3);
            }
            break;
        }
        case 80:
        {
            AST root = _t;
            QueryAstNode ca = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,80);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            QueryAstNode type3 = (QueryAstNode)_t;
            match(_t,28);
            _t = _t.getNextSibling();
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // Kcast_as is built exactly like Kcastable_as but into CastExpression.
                result = new CastExpression(makeLocation(ca), type3.qname, ca.scope, e1,
                                               type3.variant == 3);
            }
            break;
        }
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        {
            // Keq through Kge go to parseValueComp.
            result=parseValueComp(_t);
            _t = _retTree;
            break;
        }
        case 92:
        case 93:
        case 94:
        case 95:
        {
            // Kis, Kisnot, LT_LT and GT_GT go to parseNodeComp.
            result=parseNodeComp(_t);
            _t = _retTree;
            break;
        }
        case 96:
        {
            AST root = _t;
            QueryAstNode kto = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,96);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new RangeSequenceOperator(makeLocation(kto), e1, e2);
            }
            break;
        }
        case 97:
        {
            AST root = _t;
            QueryAstNode pl = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,97);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // Arithmetic shares BinaryOperatorExpression with an operator number: PLUS 0,
                // MINUS 1, STAR 2, Kdiv 3, Kidiv 4, Kmod 5.
                result = new BinaryOperatorExpression(makeLocation(pl), 0, e1, e2);
            }
            break;
        }
        case 98:
        {
            AST root = _t;
            QueryAstNode mn = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,98);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new BinaryOperatorExpression(makeLocation(mn), 1, e1, e2);
            }
            break;
        }
        case 99:
        {
            AST root = _t;
            QueryAstNode st = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,99);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new BinaryOperatorExpression(makeLocation(st), 2, e1, e2);
            }
            break;
        }
        case 100:
        {
            AST root = _t;
            QueryAstNode kdiv = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,100);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new BinaryOperatorExpression(makeLocation(kdiv), 3, e1, e2);
            }
            break;
        }
        case 101:
        {
            AST root = _t;
            QueryAstNode kidiv = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,101);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new BinaryOperatorExpression(makeLocation(kidiv), 4, e1, e2);
            }
            break;
        }
        case 102:
        {
            AST root = _t;
            QueryAstNode kmod = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,102);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new BinaryOperatorExpression(makeLocation(kmod), 5, e1, e2);
            }
            break;
        }
        case 104:
        {
            AST root = _t;
            QueryAstNode ku = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,104);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // Kunion builds UnionExpression. Kintersect and Kexcept below use their own
                // classes, with the same two operands in child order.
                result = new UnionExpression(makeLocation(ku), e1, e2);
            }
            break;
        }
        case 105:
        {
            AST root = _t;
            QueryAstNode ki = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,105);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new IntersectOperatorExpression(makeLocation(ki), e1, e2);
            }
            break;
        }
        case 106:
        {
            AST root = _t;
            QueryAstNode ke = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,106);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new ExceptExpression(makeLocation(ke), e1, e2);
            }
            break;
        }
        case 116:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        {
            // Kattribute_axis and the seven axes from Kparent_axis to Kpreceding_sibling_axis go
            // to parseAxisExpr. The self, child, descendant and descendant-or-self tokens do not
            // appear here.
            result=parseAxisExpr(_t);
            _t = _retTree;
            break;
        }
        case 133:
        {
            QueryAstNode v3 = (QueryAstNode)_t;
            match(_t,133);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // There are three kinds of variable reference. An imported one is read through its
                // namespace URI and cached index, and a declared one through its global index.
                // Only a local one enters the live set, through markVarLive, before the location
                // is made, so the location of a bare local reference lists its own slot.
                NameBinding var = v3.leftExpr;
                if (var.isImported) {
                    result = new ImportedVariable(makeLocation(v3), var.name.getUri(), var.cachedIndex);
                }
                else if (var.isDeclared) {
                    result = new DeclaredVariableExpression(makeLocation(v3), var.index);
                } else {
                    markVarLive(var);
                    result = new MultiVariableExpression(makeLocation(v3), var.index);
                }
            }
            break;
        }
        case 134:
        {
            AST root = _t;
            QueryAstNode ordered = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,134);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // ORDERED wraps its one operand in OrderedExpression, the counterpart of the
                // UNORDERED case.
                result = new OrderedExpression(makeLocation(ordered), e1);
            }
            break;
        }
        case 146:
        {
            result=parseFunctionCall(_t);
            _t = _retTree;
            break;
        }
        case 147:
        {
            AST root = _t;
            QueryAstNode k5 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,147);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // START_TAG_OPEN builds an element constructor from a name expression and a
                // content expression. The null last argument means no fixed name label, unlike
                // KelementConstructorQName.
                result = new ElementConstructor(makeLocation(k5), k5.scope, e1, e2, null);
            }
            break;
        }
        case 148:
        {
            QueryAstNode tq = (QueryAstNode)_t;
            match(_t,148);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // TAG_QNAME, like STRING_LITERAL, becomes a StringLiteral of the node's text.
                result = new StringLiteral(makeLocation(tq), tq.getText());
            }
            break;
        }
        case 154:
        {
            QueryAstNode cont1 = (QueryAstNode)_t;
            match(_t,154);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // ELEMENT_CONTENT here and ATTRIBUTE_CONTENT below both become a
                // DirectContentLiteral of the raw text.
                result = new DirectContentLiteral(makeLocation(cont1), cont1.getText());
            }
            break;
        }
        case 156:
        {
            AST root = _t;
            QueryAstNode k6 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,156);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // VALUE_INDICATOR builds a ComputedAttributeConstructor from a name operand and a
                // value operand, as KattributeConstructor does.
                result = new ComputedAttributeConstructor(makeLocation(k6), k6.scope, e1, e2, null);
            }
            break;
        }
        case 161:
        {
            QueryAstNode cont2 = (QueryAstNode)_t;
            match(_t,161);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                result = new DirectContentLiteral(makeLocation(cont2), cont2.getText());
            }
            break;
        }
        case 163:
        {
            QueryAstNode cont3 = (QueryAstNode)_t;
            match(_t,163);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // CDATA_CONTENTS becomes a CdataConstructor and XML_COMMENT_CONTENTS an
                // XMLCommentExpression, each from the node's text alone.
                result = new CdataConstructor(makeLocation(cont3), cont3.getText());
            }
            break;
        }
        case 166:
        {
            QueryAstNode cont4 = (QueryAstNode)_t;
            match(_t,166);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                result = new XMLCommentExpression(makeLocation(cont4), cont4.getText());
            }
            break;
        }
        case 169:
        {
            AST root = _t;
            QueryAstNode cont5 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,169);
            _t = _t.getFirstChild();
            // A PI_TARGET node may carry one PI_CONTENTS child. Without it, the content passed is
            // an empty string rather than null.
            if (_t==null)   _t=ASTNULL;
            switch (_t.getType()) {
            case 3:
                break;
            case 170:
                cont6 = (QueryAstNode)_t;
                match(_t,170);
                _t = _t.getNextSibling();
                break;
            default:
                throw new NoViableAltException(_t);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new PIConstructor(makeLocation(cont5), cont5.qname,
                                           cont6 == null ? "" : cont6.getText());
            }
            break;
        }
        case 172:
        {
            AST root = _t;
            QueryAstNode k2 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,172);
            _t = _t.getFirstChild();
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // KelementConstructorQName carries a fixed name in its label, so only the content
                // child is parsed and the name expression is null.
                result = new ElementConstructor(makeLocation(k2), k2.scope, null, e2, k2.label);
            }
            break;
        }
        case 173:
        {
            AST root = _t;
            QueryAstNode k1 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,173);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new ElementConstructor(makeLocation(k1), k1.scope, e1, e2, null);
            }
            break;
        }
        case 174:
        {
            AST root = _t;
            QueryAstNode k4 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,174);
            _t = _t.getFirstChild();
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new ComputedAttributeConstructor(makeLocation(k4), k4.scope, null, e2, k4.label);
            }
            break;
        }
        case 175:
        {
            AST root = _t;
            QueryAstNode k3 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,175);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            e2=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new ComputedAttributeConstructor(makeLocation(k3), k3.scope, e1, e2, null);
            }
            break;
        }
        case 176:
        {
            AST root = _t;
            QueryAstNode doc = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,176);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new DocumentConstructor(makeLocation(doc), e1);
            }
            break;
        }
        case 177:
        {
            AST root = _t;
            QueryAstNode text = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,177);
            _t = _t.getFirstChild();
            if (_t==null)   _t=ASTNULL;
            // A KtextConstructor may have no child. In that case e1 stays null and
            // TextNodeConstructor receives null.
            switch (_t.getType()) {
            case 3:
                break;
            case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 21: case 22: case 25: case 28: case 29: case 30: case 41:
            case 45: case 48: case 52: case 53: case 55: case 65: case 66: case 68: case 72: case 75:
            case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85:
            case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
            case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 104: case 105:
            case 106: case 116: case 121: case 122: case 123: case 124: case 125: case 126: case 127:
            case 129: case 130: case 131: case 132: case 133: case 134: case 146: case 147: case 148:
            case 154: case 156: case 161: case 163: case 166: case 169: case 172: case 173: case 174:
            case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
            case 190: case 193:
                e1=parseExpr(_t);
                _t = _retTree;
                break;
            default:
                throw new NoViableAltException(_t);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new TextNodeConstructor(makeLocation(text), e1);
            }
            break;
        }
        case 178:
        {
            AST root = _t;
            QueryAstNode k8 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,178);
            _t = _t.getFirstChild();
            if (_t==null)   _t=ASTNULL;
            // KpiConstructorQName takes its fixed name from qname and has an optional content
            // child; an absent child leaves e2 null.
            switch (_t.getType()) {
            case 3:
                break;
            case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 21: case 22: case 25: case 28: case 29: case 30: case 41:
            case 45: case 48: case 52: case 53: case 55: case 65: case 66: case 68: case 72: case 75:
            case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85:
            case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
            case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 104: case 105:
            case 106: case 116: case 121: case 122: case 123: case 124: case 125: case 126: case 127:
            case 129: case 130: case 131: case 132: case 133: case 134: case 146: case 147: case 148:
            case 154: case 156: case 161: case 163: case 166: case 169: case 172: case 173: case 174:
            case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
            case 190: case 193:
                e2=parseExpr(_t);
                _t = _retTree;
                break;
            default:
                throw new NoViableAltException(_t);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new PIConstructor(makeLocation(k8), k8.scope, null, e2, k8.qname);
            }
            break;
        }
        case 179:
        {
            AST root = _t;
            QueryAstNode k7 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,179);
            _t = _t.getFirstChild();
            // KpiConstructor always parses a name expression first, then an optional content
            // expression.
            e1=parseExpr(_t);
            _t = _retTree;
            if (_t==null)   _t=ASTNULL;
            switch (_t.getType()) {
            case 3:
                break;
            case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 21: case 22: case 25: case 28: case 29: case 30: case 41:
            case 45: case 48: case 52: case 53: case 55: case 65: case 66: case 68: case 72: case 75:
            case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85:
            case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
            case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 104: case 105:
            case 106: case 116: case 121: case 122: case 123: case 124: case 125: case 126: case 127:
            case 129: case 130: case 131: case 132: case 133: case 134: case 146: case 147: case 148:
            case 154: case 156: case 161: case 163: case 166: case 169: case 172: case 173: case 174:
            case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
            case 190: case 193:
                e2=parseExpr(_t);
                _t = _retTree;
                break;
            default:
                throw new NoViableAltException(_t);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new PIConstructor(makeLocation(k7), k7.scope, e1, e2, null);
            }
            break;
        }
        case 180:
        {
            AST root = _t;
            QueryAstNode comment = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,180);
            _t = _t.getFirstChild();
            if (_t==null)   _t=ASTNULL;
            switch (_t.getType()) {
            case 3:
                break;
            case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 21: case 22: case 25: case 28: case 29: case 30: case 41:
            case 45: case 48: case 52: case 53: case 55: case 65: case 66: case 68: case 72: case 75:
            case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85:
            case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
            case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 104: case 105:
            case 106: case 116: case 121: case 122: case 123: case 124: case 125: case 126: case 127:
            case 129: case 130: case 131: case 132: case 133: case 134: case 146: case 147: case 148:
            case 154: case 156: case 161: case 163: case 166: case 169: case 172: case 173: case 174:
            case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
            case 190: case 193:
                e1=parseExpr(_t);
                _t = _retTree;
                break;
            default:
                throw new NoViableAltException(_t);
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                // The comment constructor's content is optional in the same way, with null passed
                // when absent.
                result = new CommentConstructor(makeLocation(comment), e1);
            }
            break;
        }
        case 181:
        {
            QueryAstNode i1 = (QueryAstNode)_t;
            match(_t,181);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                // INTEGER, DECIMAL and DOUBLE pass the literal text without parsing it; DOUBLE
                // becomes a StringNumberLiteral.
                result = new IntegerLiteral(makeLocation(i1), i1.getText());
            }
            break;
        }
        case 182:
        {
            QueryAstNode i3 = (QueryAstNode)_t;
            match(_t,182);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                result = new DecimalLiteral(makeLocation(i3), i3.getText());
            }
            break;
        }
        case 183:
        {
            QueryAstNode i4 = (QueryAstNode)_t;
            match(_t,183);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                result = new StringNumberLiteral(makeLocation(i4), i4.getText());
            }
            break;
        }
        default:
            // The optimized forms win whenever the node type is in OPTIMIZABLE_EXPR_SET and
            // OptimizationRules accepts the subtree. Only otherwise are Kfor, PATHSTEP and the
            // node tests built one node at a time below, so changing this order changes which
            // objects a query compiles to.
            if (OPTIMIZABLE_EXPR_SET.member(_t.getType()) &&
                OptimizationRules.isOptimizableExpr(parseExprSingle_AST_in)) {
                result=parseOptimizedExpr(_t);
                _t = _retTree;
            }
            else if (_t.getType() == 48) {
                result=parseForExpr(_t);
                _t = _retTree;
            }
            else if (_t.getType() == 6) {
                AST root = _t;
                QueryAstNode p1 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                // A PATHSTEP that was not optimized becomes a FlworClause of kind 2. The first
                // child is the input, the step binding gets its slot, and the second child is
                // parsed with that binding live. The positional slot is always -1.
                match(_t,6);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                if (inputState.guessing == 0) {
                    allocateVarAddress(p1.leftExpr);
                }
                e2=parseExpr(_t);
                _t = _retTree;
                if (inputState.guessing == 0) {
                    releaseVarLive(p1.leftExpr);
                }
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    result = new FlworClause(makeLocation(p1), (short) 2,
                                         p1.leftExpr.index, -1,
                                         e1, e2);
                }
            }
            else if (_t.getType() == 28) {
                AST root = _t;
                QueryAstNode n1 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,28);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    // A QNAME name test is applied to its single child expression.
                    result = new NameTestStep(makeLocation(n1), n1.qname, e1);
                }
            }
            else if (_t.getType() == 131) {
                AST root = _t;
                QueryAstNode ktt = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,131);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    // KindTest codes here are KtextType 0, KcommentType 1, KnodeType 2,
                    // Kprocessing_instructionType 3, KattributeType 4 and KdocumentType 5, and
                    // only the last three carry a qname. These differ from the nodeTestType codes
                    // that the optimized rules store in XPathStep.
                    result = new KindTest(makeLocation(ktt), 0, null, e1);
                }
            }
            else if (_t.getType() == 130) {
                AST root = _t;
                QueryAstNode kct = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,130);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    result = new KindTest(makeLocation(kct), 1, null, e1);
                }
            }
            else if (_t.getType() == 132) {
                AST root = _t;
                QueryAstNode knt = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,132);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    result = new KindTest(makeLocation(knt), 2, null, e1);
                }
            }
            else if (_t.getType() == 193) {
                AST root = _t;
                QueryAstNode a = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,193);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    result = new KindTest(makeLocation(a), 4, a.qname, e1);
                }
            }
            else if (_t.getType() == 190) {
                AST root = _t;
                QueryAstNode dt = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,190);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    result = new KindTest(makeLocation(dt), 5, dt.qname, e1);
                }
            }
            else if (_t.getType() == 129) {
                AST root = _t;
                QueryAstNode pi = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                match(_t,129);
                _t = _t.getFirstChild();
                e1=parseExpr(_t);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    result = new KindTest(makeLocation(pi), 3, pi.qname, e1);
                }
            }
            else if (_t.getType() == 7 || _t.getType() == 8) {
                // PREDICATE and LASTPREDICATE nodes that did not qualify for optimization go to
                // parsePredicateExpr.
                result=parsePredicateExpr(_t);
                _t = _retTree;
            }
            else {
                throw new NoViableAltException(_t);
            }
            break;
        }

        _retTree = _t;
        return result;
    }

    /**
     * Builds the optimized form of a path or for node. A path becomes one PathExpression around
     * the head of an XPathStep chain. For Kfor, the binding sequence becomes a step chain, then
     * the loop variable and the optional positional variable get slots. parseReturnExpr then folds
     * any where clauses into the chain as conditions and parses the return expression. Both slots
     * are released before the kind-0 FlworClause is built.
     */
    public final ExpressionBase parseOptimizedExpr(AST _t) throws RecognitionException {
        QueryAstNode parseOptimizedExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        XPathStep rootNode = null;
        ExpressionBase returnExpr = null;
        FlworClause forclause = null;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 6:
        case 7:
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
        case 190:
        case 193:
        {
            rootNode=parseOptimizablePath(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                // The location is taken from the input node after the whole path has been parsed.
                result = new PathExpression(makeLocation(parseOptimizedExpr_AST_in), rootNode);
            }
            break;
        }
        case 48:
        {
            AST root = _t;
            QueryAstNode f = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,48);
            _t = _t.getFirstChild();
            rootNode=parseOptimizableForExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                // Slots are allocated after the binding sequence is parsed and before the return
                // part. Example: for $x at $i in E, with E using no locals and both bindings
                // having positive slots in a fresh body, $x gets 0 and $i gets 1.
                allocateVarAddress(f.leftExpr);
            if (f.rightExpr != null) {
                allocateVarAddress(f.rightExpr);
            }
            }
            // forclause is still null here, so parseReturnExpr receives null as its parent
            // argument.
            returnExpr=parseReturnExpr(_t,rootNode, f.leftExpr, forclause);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                int positionalVarAddr = -1;
                int varAddr = f.leftExpr.index;
                // releaseVarLive leaves index untouched; it only removes the slot from the live
                // set, so the clause's location excludes the variables it binds.
                releaseVarLive(f.leftExpr);
            if (f.rightExpr != null) {
                positionalVarAddr = f.rightExpr.index;
                releaseVarLive(f.rightExpr);
            }
                // As in parseForExpr, a nonzero opcode adds the node's opcode, variant and qname
                // to the clause.
                if (f.opcode != 0) {
                    result = new FlworClause(makeLocation(f), (short) 0,
                                         varAddr, positionalVarAddr, new PathExpression(makeLocation(f), rootNode),
                                         returnExpr, f.opcode, f.variant, f.qname);
                } else {
                    result = new FlworClause(makeLocation(f), (short) 0,
                                         varAddr, positionalVarAddr, new PathExpression(makeLocation(f), rootNode),
                                         returnExpr);
                }
            }
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
        return result;
    }

    /**
     * Parses a GROUP_BY node's four children with three bindings whose scopes differ. rightExpr is
     * live only for the second and third children; leftExpr and inputExpr are live only for the
     * fourth. Released slots are never reused, so the three addresses are distinct. Example: with
     * a fresh counter, positive slots and a first child using no locals, rightExpr gets 0,
     * leftExpr 1 and inputExpr 2.
     */
    public final ExpressionBase parseGroupBy(AST _t) throws RecognitionException {
        ExpressionBase result = null;
        QueryAstNode parseGroupBy_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase e4 = null;

        AST root = _t;
        QueryAstNode gb = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,17);
        _t = _t.getFirstChild();
        ExpressionBase e1=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            allocateVarAddress(gb.rightExpr);
        }
        ExpressionBase e2=parseExpr(_t);
        _t = _retTree;
        ExpressionBase e3=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            releaseVarLive(gb.rightExpr);
            allocateVarAddress(gb.leftExpr);
            allocateVarAddress(gb.inputExpr);
        }
        e4=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing==0) {
            releaseVarLive(gb.inputExpr);
            releaseVarLive(gb.leftExpr);
            // Releases run in reverse order of allocation, and only then is the location taken, so
            // it shows no slot bound here.
            result = new GroupByExpression(makeLocation(gb), e1, e2, e3, e4, gb.rightExpr.index, gb.leftExpr.index, gb.inputExpr.index);
        }
        // Children after the fourth are skipped by resuming at the root's sibling.
        _t = root;
        _t = _t.getNextSibling();
        _retTree = _t;
        return result;
    }

    /**
     * A TUPLE_BINDER node has no operands. It marks each binder variable live, in the order
     * getBinderVars returns them, and records the index each variable already holds; nothing is
     * allocated here.
     */
    public final ExpressionBase parseTupleBinder(AST _t) throws RecognitionException {
        ExpressionBase result = null;
        QueryAstNode parseTupleBinder_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;

        QueryAstNode tb = (QueryAstNode)_t;
        match(_t,22);
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            int[] varAddrs = new int[tb.getBinderVars().size()];
            int i = 0;
            for (NameBinding var : tb.getBinderVars()) {
                markVarLive(var);
                varAddrs[i++] = var.index;
            }
            result = new TupleBinderExpression(makeLocation(tb), varAddrs);
        }
        _retTree = _t;
        return result;
    }

    /**
     * Parses a Korder_by node in four stages: the input expression, slots for the binder
     * variables, one ORDER_SPEC per sort key, then the body. The three lists grow together, so
     * entry i of orderSpecs, orderFlagExpr and orderFlags all belong to the i-th ORDER_SPEC. The
     * binder variables stay live over all the keys and the body and are released just before the
     * result is built.
     */
    public final ExpressionBase parseOrderBy(AST _t) throws RecognitionException {
        ExpressionBase result = null;
        QueryAstNode parseOrderBy_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase orderSpecExpr = null;
        ArrayList<ExpressionBase> orderSpecs = new ArrayList<>();
        ArrayList<boolean[]> orderFlags = new ArrayList<>();
        ArrayList<ExpressionBase> orderFlagExpr = new ArrayList<>();
        int[] varAddrs = null;

        AST root = _t;
        QueryAstNode ob = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,55);
        _t = _t.getFirstChild();
        ExpressionBase e1=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            // Example: two binder variables with positive slots, after an input expression that
            // used no locals, get slots 0 and 1 in a fresh body, and varAddrs becomes {0, 1} in
            // getBinderVars order.
            varAddrs = new int[ob.getBinderVars().size()];
            int i = 0;
            for (NameBinding var : ob.getBinderVars()) {
                allocateVarAddress(var);
                varAddrs[i++] = var.index;
            }
        }
        while (true) {
            if (_t==null)   _t=ASTNULL;
            // The spec loop ends at the first child that is not an ORDER_SPEC, and that child is
            // parsed as the body. Zero specs are accepted.
            if (_t.getType() != 23) {
                break;
            }
            AST specRoot = _t;
            QueryAstNode os = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,23);
            _t = _t.getFirstChild();
            ExpressionBase orderSpec=parseExpr(_t);
            _t = _retTree;
            if (_t==null)   _t=ASTNULL;
            // Each ORDER_SPEC has a key expression and an optional second expression. When the
            // second is absent, null goes into orderFlagExpr for that spec.
            switch (_t.getType()) {
            case 3:
                break;
            case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 21: case 22: case 25: case 28: case 29: case 30: case 41:
            case 45: case 48: case 52: case 53: case 55: case 65: case 66: case 68: case 72: case 75:
            case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85:
            case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95:
            case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 104: case 105:
            case 106: case 116: case 121: case 122: case 123: case 124: case 125: case 126: case 127:
            case 129: case 130: case 131: case 132: case 133: case 134: case 146: case 147: case 148:
            case 154: case 156: case 161: case 163: case 166: case 169: case 172: case 173: case 174:
            case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183:
            case 190: case 193:
                orderSpecExpr=parseExpr(_t);
                _t = _retTree;
                break;
            default:
                throw new NoViableAltException(_t);
            }
            if (inputState.guessing == 0) {
                // Each spec's two booleans come from the ORDER_SPEC node's enabled and ordered
                // fields, in that order.
                orderFlags.add(new boolean[] {os.enabled, os.ordered});
                orderSpecs.add(orderSpec);
                orderFlagExpr.add(orderSpecExpr);
                // Resetting here stops a spec without a second expression from reusing the
                // previous spec's one.
                orderSpecExpr = null;
            }
            _t = specRoot.getNextSibling();
        }
        ExpressionBase e2=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            for (NameBinding var : ob.getBinderVars()) {
                releaseVarLive(var);
            }
            result = new OrderByExpr(makeLocation(ob), e1, ob.deferred,
                                 orderSpecs, orderFlagExpr, orderFlags, varAddrs, e2);
        }
        _t = root;
        _t = _t.getNextSibling();
        _retTree = _t;
        return result;
    }

    /**
     * Handles a Kfor that was not optimized. The binding sequence is the first child and the
     * return part the second. The loop variable and the optional positional variable (rightExpr)
     * get slots in between, so neither is live while the sequence is parsed. The kind-0
     * FlworClause gets the loop slot and the positional slot, or -1 when there is no positional
     * variable.
     */
    public final ExpressionBase parseForExpr(AST _t) throws RecognitionException {
        ExpressionBase result = null;
        QueryAstNode parseForExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;

        AST root = _t;
        QueryAstNode v1 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,48);
        _t = _t.getFirstChild();
        ExpressionBase e1=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            allocateVarAddress(v1.leftExpr);
        if (v1.rightExpr != null) {
            allocateVarAddress(v1.rightExpr);
        }
        }
        ExpressionBase e2=parseExpr(_t);
        _t = _retTree;
        _t = root;
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            int positionalVarAddr = -1;
            int varAddr = v1.leftExpr.index;
            releaseVarLive(v1.leftExpr);
        if (v1.rightExpr != null) {
            positionalVarAddr = v1.rightExpr.index;
            releaseVarLive(v1.rightExpr);
        }
            if (v1.opcode != 0) {
                result = new FlworClause(makeLocation(v1), (short) 0,
                                     varAddr, positionalVarAddr, e1, e2, v1.opcode, v1.variant, v1.qname);
            } else {
                result = new FlworClause(makeLocation(v1), (short) 0,
                                     varAddr, positionalVarAddr, e1, e2);
            }
        }
        _retTree = _t;
        return result;
    }

    /**
     * Builds a kind-1 FlworClause from a Klet node. The bound expression is parsed before the
     * variable's slot is allocated, so any slot it uses internally is lower than the let
     * variable's. The positional slot is always -1, and a nonzero opcode adds the node's opcode,
     * variant and qname.
     */
    public final ExpressionBase parseLetExpr(AST _t) throws RecognitionException {
        ExpressionBase result = null;
        QueryAstNode parseLetExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase e2 = null;

        AST root = _t;
        QueryAstNode v4 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,52);
        _t = _t.getFirstChild();
        ExpressionBase e1=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            allocateVarAddress(v4.leftExpr);
        }
        e2=parseExpr(_t);
        _t = _retTree;
        _t = root;
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            releaseVarLive(v4.leftExpr);
            if (v4.opcode != 0) {
                result = new FlworClause(makeLocation(v4), (short) 1,
                                     v4.leftExpr.index, -1, e1, e2, v4.opcode, v4.variant, v4.qname);
            } else {
                result = new FlworClause(makeLocation(v4), (short) 1,
                                     v4.leftExpr.index, -1, e1, e2);
            }
        }
        _retTree = _t;
        return result;
    }

    /**
     * A CONTEXT_ACCESS node stands alone and becomes a NodeSelectFunction built from its location
     * only.
     */
    public final ExpressionBase parseContextAccess(AST _t) throws RecognitionException {
        ExpressionBase result = null;
        QueryAstNode parseContextAccess_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;

        QueryAstNode ca = (QueryAstNode)_t;
        match(_t,25);
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            result = new NodeSelectFunction(makeLocation(ca));
        }
        _retTree = _t;
        return result;
    }

    /**
     * Parses each leading child of a COMMA node whose type is in EXPR_SET, in order, and stops at
     * the first child that is not; any remaining children are skipped. A COMMA with no expression
     * children yields an empty array.
     */
    public final ExpressionBase parseSequenceExpr(AST _t) throws RecognitionException {
        QueryAstNode parseSequenceExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ArrayList<ExpressionBase> args = new ArrayList<>();

        AST root = _t;
        QueryAstNode c = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,45);
        AST child = _t.getFirstChild();
        while (true) {
            if (child==null)   child=ASTNULL;
            // Membership in EXPR_SET, not a child count, decides where the list ends, and a null
            // child becomes ASTNULL, which ends the loop.
            if (!EXPR_SET.member(child.getType())) {
                break;
            }
            ExpressionBase e1=parseExpr(child);
            child = _retTree;
            if (inputState.guessing == 0) {
                args.add(e1);
            }
        }
        _t = root;
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            result = new SequenceExpression(makeLocation(c),
                                        args.toArray(new ExpressionBase[args.size()]));
        }
        _retTree = _t;
        return result;
    }

    /**
     * Gathers the leading expression children of a FUNCTION_NAME node as arguments, in order, the
     * same way parseSequenceExpr does. FunctionRegistry then resolves the call from the node's
     * qname and scope with exactly that many arguments.
     */
    public final ExpressionBase parseFunctionCall(AST _t) throws RecognitionException {
        QueryAstNode parseFunctionCall_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ArrayList<ExpressionBase> args = new ArrayList<>();

        AST root = _t;
        QueryAstNode n2 = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,146);
        AST child = _t.getFirstChild();
        while (true) {
            if (child==null)   child=ASTNULL;
            if (!EXPR_SET.member(child.getType())) {
                break;
            }
            ExpressionBase e1=parseExpr(child);
            child = _retTree;
            if (inputState.guessing == 0) {
                args.add(e1);
            }
        }
        _t = root;
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            result = FunctionRegistry.createFunctionCall(makeLocation(n2), n2.qname, n2.scope,
                                       args.toArray(new ExpressionBase[args.size()]));
        }
        _retTree = _t;
        return result;
    }

    /**
     * Maps the comparison token to an operator number: EQUALS 0, NOT_EQUALS 1, LT 2, GT 3,
     * LT_EQUALS 4, GT_EQUALS 5. In the token table LT_EQUALS comes before GT, but GT gets the
     * lower number. Both operands are parsed left then right into a ComparisonExpression.
     */
    public final ExpressionBase parseGeneralComp(AST _t) throws RecognitionException {
        QueryAstNode parseGeneralComp_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ExpressionBase e1 = null;
        ExpressionBase e2 = null;
        int op;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 29:
            op = 0;
            break;
        case 81:
            op = 1;
            break;
        case 82:
            op = 2;
            break;
        case 83:
            op = 4;
            break;
        case 84:
            op = 3;
            break;
        case 85:
            op = 5;
            break;
        default:
            throw new NoViableAltException(_t);
        }
        AST root = _t;
        QueryAstNode comp = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        // The type was checked by the switch above, so matching the node against its own type
        // cannot fail.
        match(_t,_t.getType());
        _t = _t.getFirstChild();
        e1=parseExpr(_t);
        _t = _retTree;
        e2=parseExpr(_t);
        _t = _retTree;
        _t = root.getNextSibling();
        if (inputState.guessing == 0) {
            result = new ComparisonExpression(makeLocation(comp), op, e1, e2);
        }
        _retTree = _t;
        return result;
    }

    /**
     * Uses the same number pattern for value comparisons: Keq 0, Kne 1, Klt 2, Kgt 3, Kle 4, Kge
     * 5. The result is a ValueComparison.
     */
    public final ExpressionBase parseValueComp(AST _t) throws RecognitionException {
        QueryAstNode parseValueComp_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ExpressionBase e1 = null;
        ExpressionBase e2 = null;
        int op;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 86:
            op = 0;
            break;
        case 87:
            op = 1;
            break;
        case 88:
            op = 2;
            break;
        case 89:
            op = 4;
            break;
        case 90:
            op = 3;
            break;
        case 91:
            op = 5;
            break;
        default:
            throw new NoViableAltException(_t);
        }
        AST root = _t;
        QueryAstNode comp = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,_t.getType());
        _t = _t.getFirstChild();
        e1=parseExpr(_t);
        _t = _retTree;
        e2=parseExpr(_t);
        _t = _retTree;
        _t = root.getNextSibling();
        if (inputState.guessing == 0) {
            result = new ValueComparison(makeLocation(comp), op, e1, e2);
        }
        _retTree = _t;
        return result;
    }

    /**
     * Numbers the node comparisons Kis 0, Kisnot 1, LT_LT 2 and GT_GT 3 and builds a
     * NodeComparison from the two operands.
     */
    public final ExpressionBase parseNodeComp(AST _t) throws RecognitionException {
        QueryAstNode parseNodeComp_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ExpressionBase e1 = null;
        ExpressionBase e2 = null;
        int op;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 92:
            op = 0;
            break;
        case 93:
            op = 1;
            break;
        case 94:
            op = 2;
            break;
        case 95:
            op = 3;
            break;
        default:
            throw new NoViableAltException(_t);
        }
        AST root = _t;
        QueryAstNode comp = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,_t.getType());
        _t = _t.getFirstChild();
        e1=parseExpr(_t);
        _t = _retTree;
        e2=parseExpr(_t);
        _t = _retTree;
        _t = root.getNextSibling();
        if (inputState.guessing == 0) {
            result = new NodeComparison(makeLocation(comp), op, e1, e2);
        }
        _retTree = _t;
        return result;
    }

    /**
     * A PREDICATE node has a base expression, then three bindings (leftExpr, inputExpr,
     * outputExpr) that take slots in that order before the predicate body and are released in
     * reverse after it. The slots and the node's opcode go to PredicateExpression. A LASTPREDICATE
     * has one operand and no bindings.
     */
    public final ExpressionBase parsePredicateExpr(AST _t) throws RecognitionException {
        QueryAstNode parsePredicateExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ExpressionBase e1 = null;
        ExpressionBase e2 = null;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 7:
        {
            AST root = _t;
            QueryAstNode p = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,7);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                // Example: in a fresh body with a base that uses no locals and three positive
                // slots, leftExpr gets 0, inputExpr 1 and outputExpr 2.
                allocateVarAddress(p.leftExpr); allocateVarAddress(p.inputExpr); allocateVarAddress(p.outputExpr);
            }
            e2=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                releaseVarLive(p.outputExpr); releaseVarLive(p.inputExpr); releaseVarLive(p.leftExpr);
                result = new PredicateExpression(makeLocation(p), p.opcode,
                                  p.leftExpr.index, p.inputExpr.index, p.outputExpr.index,
                                  e1, e2);
            }
            _t = root.getNextSibling();
            break;
        }
        case 8:
        {
            AST root = _t;
            QueryAstNode lp = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,8);
            _t = _t.getFirstChild();
            e1=parseExpr(_t);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                result = new LastPredicateFunction(makeLocation(lp), e1);
            }
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
        return result;
    }

    /**
     * Accepts only Kattribute_axis and the axes from Kparent_axis to Kpreceding_sibling_axis,
     * parses the axis node's single child, and picks the class by token. Only the attribute axis
     * uses the node's qname. The default branch can only be Kpreceding_sibling_axis, since the
     * first switch lets nothing else through.
     */
    public final ExpressionBase parseAxisExpr(AST _t) throws RecognitionException {
        QueryAstNode parseAxisExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ExpressionBase e1 = null;

        if (_t==null)   _t=ASTNULL;
        int type = _t.getType();
        switch (type) {
        case 116:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
            break;
        default:
            throw new NoViableAltException(_t);
        }
        AST root = _t;
        QueryAstNode axis = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,type);
        _t = _t.getFirstChild();
        e1=parseExpr(_t);
        _t = _retTree;
        _t = root.getNextSibling();
        if (inputState.guessing == 0) {
            switch (type) {
            case 116:
                result = new AttributeAxis(makeLocation(axis), axis.qname, e1);
                break;
            case 121:
                result = new ParentAxisFunction(makeLocation(axis), e1);
                break;
            case 122:
                result = new AncestorAxisFunction(makeLocation(axis), e1);
                break;
            case 123:
                result = new AncestorOrSelfAxis(makeLocation(axis), e1);
                break;
            case 124:
                result = new FollowingAxis(makeLocation(axis), e1);
                break;
            case 125:
                result = new FollowingSiblingFunction(makeLocation(axis), e1);
                break;
            case 126:
                result = new PrecedingAxis(makeLocation(axis), e1);
                break;
            default:
                result = new PrecedingSiblingAxis(makeLocation(axis), e1);
                break;
            }
        }
        _retTree = _t;
        return result;
    }

    /**
     * Creates the TypeSwitch before its children and fills it step by step: the operand, one or
     * more CASE clauses, then the default expression. When reached through parseExpr, liveVarFlags
     * is null at creation time, so the location records none of the typeswitch's own references.
     * The default branch's variable is allocated after every case clause, so its slot is numbered
     * after theirs.
     */
    public final ExpressionBase parseTypeSwitch(AST _t) throws RecognitionException {
        QueryAstNode parseTypeSwitch_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;
        ExpressionBase e1 = null;
        ExpressionBase e2 = null;
        TypeSwitchCase c = null;

        AST root = _t;
        QueryAstNode ty = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,68);
        _t = _t.getFirstChild();
        if (inputState.guessing == 0) {
            result = new TypeSwitch(makeLocation(ty));
        }
        e1=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            ((TypeSwitch)result).setExpr(e1);
        }
        // The count requires at least one case; a typeswitch whose next child after the operand is
        // not a CASE fails, even while guessing.
        int caseCount = 0;
        while (true) {
            if (_t==null)   _t=ASTNULL;
            if (_t.getType() != 70) {
                break;
            }
            c=parseCaseClause(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                ((TypeSwitch)result).addCase(c);
            }
            caseCount++;
        }
        if (caseCount < 1) {
            throw new NoViableAltException(_t);
        }
        // The default branch's variable is optional. When present, its slot is live only while the
        // default expression is parsed.
        if (inputState.guessing == 0 && ty.leftExpr != null) {
            allocateVarAddress(ty.leftExpr); ((TypeSwitch) result).setVarAddress(ty.leftExpr.index);
        }
        e2=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            if (ty.leftExpr != null) {
                releaseVarLive(ty.leftExpr);
            }
            ((TypeSwitch) result).setDefaultExpr(e2);
        }
        _t = root;
        _t = _t.getNextSibling();
        _retTree = _t;
        return result;
    }

    /**
     * A CASE node's first child is its type: either an ITEM, which gives the type from opcode, the
     * occurrence from variant and a qname, or a bare QNAME, which gives the type from the name and
     * the occurrence from variant. The second child is the branch expression. As in
     * parseTypeSwitch, the location is made before any child is parsed.
     */
    public final TypeSwitchCase parseCaseClause(AST _t) throws RecognitionException {
        QueryAstNode parseCaseClause_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        TypeSwitchCase result = null;
        ExpressionBase e = null;

        AST root = _t;
        QueryAstNode ca = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,70);
        AST child = _t.getFirstChild();
        if (inputState.guessing == 0) {
            result = new TypeSwitchCase(makeLocation(ca));
            // The optional case variable gets its slot before the type is read and keeps it live
            // until the branch expression has been parsed.
            if (ca.leftExpr != null) {
                allocateVarAddress(ca.leftExpr); result.setVarAddress(ca.leftExpr.index);
            }
        }
        if (child==null)   child=ASTNULL;
        switch (child.getType()) {
        case 20:
        {
            QueryAstNode type2 = (QueryAstNode)child;
            match(child,20);
            _t = child.getNextSibling();
            if (inputState.guessing == 0) {
                result.setType(type2.opcode);
                result.setOccurrence(type2.variant);
                result.setQName(type2.qname);
            }
            break;
        }
        case 28:
        {
            QueryAstNode type1 = (QueryAstNode)child;
            match(child,28);
            _t = child.getNextSibling();
            if (inputState.guessing == 0) {
                result.setTypeFromName(type1.qname);
                result.setOccurrence(type1.variant);
            }
            break;
        }
        default:
        {
            throw new NoViableAltException(child);
        }
        }
        e=parseExpr(_t);
        _t = _retTree;
        if (inputState.guessing == 0) {
            if (ca.leftExpr != null) {
                releaseVarLive(ca.leftExpr);
            }
            result.setExpr(e);
        }
        _t = root;
        _t = _t.getNextSibling();
        _retTree = _t;
        return result;
    }

    /**
     * Returns the head of a step chain. A PATHSTEP goes to parseOptimizablePathExpr; a single node
     * test or PREDICATE goes to parseOptimizableSingleStep with null as the following step, so
     * that step ends the chain.
     */
    public final XPathStep parseOptimizablePath(AST _t) throws RecognitionException {
        QueryAstNode parseOptimizablePath_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep rootNode;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 6:
        {
            rootNode=parseOptimizablePathExpr(_t);
            _t = _retTree;
            break;
        }
        case 7:
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
        case 190:
        case 193:
        {
            rootNode=parseOptimizableSingleStep(_t,null);
            _t = _retTree;
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
        return rootNode;
    }

    /**
     * Turns a for loop's binding sequence into the head of a step chain. A path that
     * OptimizationRules accepts is parsed as such. Any other expression is wrapped in one step
     * with axis 0 whose filter holds it, so the caller always gets a chain it can attach where
     * conditions to.
     */
    public final XPathStep parseOptimizableForExpr(AST _t) throws RecognitionException {
        QueryAstNode parseOptimizableForExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep rootNode = null;

        if (_t==null)   _t=ASTNULL;
        if (OPTIMIZABLE_PATH_SET.member(_t.getType()) &&
            OptimizationRules.isOptimizablePath(parseOptimizableForExpr_AST_in)) {
            rootNode=parseOptimizablePath(_t);
            _t = _retTree;
        }
        else if (EXPR_SET.member(_t.getType())) {
            ExpressionBase rootExpr=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                rootNode = new XPathStep();
                rootNode.axis = 0;
                rootNode.filter = rootExpr;
            }
        }
        else {
            throw new NoViableAltException(_t);
        }

        _retTree = _t;
        return rootNode;
    }

    /**
     * Consumes a chain of nested Kwhere nodes that ends in the return expression. Each Kwhere's
     * first child becomes an XPathStep condition attached to the last step of rootNode's chain,
     * and its second child is handled by a recursive call. The first non-Kwhere node is parsed as
     * a normal expression and returned. Example: where A where B return R attaches A, then B,
     * which is joined with A under an axis-6 node, and returns R.
     */
    public final ExpressionBase parseReturnExpr(AST _t, XPathStep rootNode, NameBinding var, FlworClause parent) throws RecognitionException {
        QueryAstNode parseReturnExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase result = null;

        // syntactic predicate: is this a where clause?
        boolean isWhere = false;
        // The guess only checks that the node matches Kwhere. guessing is raised around it so
        // nothing is built, and the cursor is put back before the real parse.
        if (_t.getType() == 53) {
            AST start = _t;
            isWhere = true;
            inputState.guessing++;
            try {
                QueryAstNode node = (QueryAstNode)_t;
                match(_t,53);
                _t = _t.getNextSibling();
            }
            catch (RecognitionException pe) {
                isWhere = false;
            }
            _t = start;
            inputState.guessing--;
        }
        if (isWhere) {
            AST root = _t;
            QueryAstNode node = (QueryAstNode)_t;
            match(_t,53);
            _t = _t.getFirstChild();
            // The condition gets no position binding and inBoolean is true, so a general condition
            // becomes an axis-5 step with the loop variable in a slot of its own.
            XPathStep cond=parseOptimizableCondition(_t,var,null,true,(short) 0);
            _t = _retTree;
            if (inputState.guessing == 0) {
                XPathStep finalNode = rootNode;
                // The last step is the one whose left link is null.
                while (finalNode.left != null) {
                finalNode = finalNode.left;
                }
                if (finalNode.right == null) {
                finalNode.right = cond;
                } else {
                XPathStep and = new XPathStep();
                and.axis = 6;
                and.left  = finalNode.right;
                and.right = cond;
                finalNode.right = and;
                }
            }
            result=parseReturnExpr(_t,rootNode, var, parent);
            _t = _retTree;
            // The nested where, and with it the return expression, lies inside this Kwhere node,
            // so after the recursive call the cursor resumes after the whole node.
            _t = root;
            _t = _t.getNextSibling();
        }
        else if (EXPR_SET.member(_t.getType())) {
            result=parseExpr(_t);
            _t = _retTree;
        }
        else {
            throw new NoViableAltException(_t);
        }

        _retTree = _t;
        return result;
    }

    /**
     * Builds an XPathStep for one condition of a predicate or where clause, taking the first form
     * that fits. Kand (axis 6) and Kor (axis 7) recurse on both operands; NOT recurses and flips
     * negated. A comparison with the path on the left, or mirrored on the right, stores the
     * operator in the final step's axis and the other operand in its filter. A bare path
     * OptimizationRules accepts becomes steps. Any other expression becomes an axis 4 or 5 step
     * whose filter is that expression.
     */
    public final XPathStep parseOptimizableCondition(AST _t, NameBinding var, NameBinding position, boolean inBoolean, short predtype) throws RecognitionException {
        QueryAstNode parseOptimizableCondition_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep currentNode = new XPathStep();
        XPathStep finalNode = null;
        ExpressionBase cond = null;
        // Holds the loop variable's address while a general where condition uses a fresh slot, so
        // it can be put back afterwards.
        int oldAddress = 0;

        boolean isAnd = false;
        // Each of the three syntactic predicates only checks that the node has the expected type.
        // guessing is raised during the check and the cursor restored, and the real parse follows.
        if (_t.getType() == 76) {
            AST start = _t;
            isAnd = true;
            inputState.guessing++;
            try {
                QueryAstNode node = (QueryAstNode)_t;
                match(_t,76);
                _t = _t.getNextSibling();
            }
            catch (RecognitionException pe) {
                isAnd = false;
            }
            _t = start;
            inputState.guessing--;
        }
        if (isAnd) {
            AST root = _t;
            QueryAstNode node = (QueryAstNode)_t;
            match(_t,76);
            _t = _t.getFirstChild();
            // Operands of Kand, Kor and NOT are always parsed with inBoolean true and predtype 0,
            // even when the outer call came from a path predicate.
            XPathStep left=parseOptimizableCondition(_t,var,position,true,(short) 0);
            _t = _retTree;
            XPathStep right=parseOptimizableCondition(_t,var,position,true,(short) 0);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                currentNode.axis = 6; currentNode.left = left; currentNode.right = right;
            }
        }
        else {
            boolean isOr = false;
            if (_t.getType() == 75) {
                AST start = _t;
                isOr = true;
                inputState.guessing++;
                try {
                    QueryAstNode node = (QueryAstNode)_t;
                    match(_t,75);
                    _t = _t.getNextSibling();
                }
                catch (RecognitionException pe) {
                    isOr = false;
                }
                _t = start;
                inputState.guessing--;
            }
            if (isOr) {
                AST root = _t;
                QueryAstNode node = (QueryAstNode)_t;
                match(_t,75);
                _t = _t.getFirstChild();
                XPathStep left=parseOptimizableCondition(_t,var,position,true,(short) 0);
                _t = _retTree;
                XPathStep right=parseOptimizableCondition(_t,var,position,true,(short) 0);
                _t = _retTree;
                _t = root.getNextSibling();
                if (inputState.guessing == 0) {
                    currentNode.axis = 7; currentNode.left = left; currentNode.right = right;
                }
            }
            else {
                boolean isNot = false;
                if (_t.getType() == 14) {
                    AST start = _t;
                    isNot = true;
                    inputState.guessing++;
                    try {
                        QueryAstNode node = (QueryAstNode)_t;
                        match(_t,14);
                        _t = _t.getNextSibling();
                    }
                    catch (RecognitionException pe) {
                        isNot = false;
                    }
                    _t = start;
                    inputState.guessing--;
                }
                if (isNot) {
                    AST root = _t;
                    QueryAstNode node = (QueryAstNode)_t;
                    match(_t,14);
                    _t = _t.getFirstChild();
                    currentNode=parseOptimizableCondition(_t,var,position,true,(short) 0);
                    _t = _retTree;
                    _t = root.getNextSibling();
                    if (inputState.guessing == 0) {
                        // Two nested NOT nodes flip negated twice, leaving it as the inner
                        // condition set it.
                        currentNode.negated = !currentNode.negated;
                    }
                }
                else if (PATH_FIRST_CONDITION_SET.member(_t.getType()) &&
                    OptimizationRules.isOptimizableComparison(parseOptimizableCondition_AST_in,var,position,false)) {
                    // the path is the left operand of the comparison
                    if (_t==null)   _t=ASTNULL;
                    switch (_t.getType()) {
                    case 19:
                    {
                        AST root = _t;
                        QueryAstNode node = (QueryAstNode)_t;
                        match(_t,19);
                        _t = _t.getFirstChild();
                        // parseCondPath fills currentNode with the path and returns the step that
                        // carries the comparison; the value operand follows the path in the tree.
                        finalNode=parseCondPath(_t,currentNode);
                        _t = _retTree;
                        cond=parseExpr(_t);
                        _t = _retTree;
                        if (inputState.guessing == 0) {
                            // An FTS condition gets axis 19 with the search expression as filter
                            // and, when a STRING_LITERAL follows, its text as ftsQuery.
                            finalNode.axis = 19; finalNode.filter = cond;
                        }
                        if (_t==null)   _t=ASTNULL;
                        switch (_t.getType()) {
                        case 3:
                            break;
                        case 30:
                        {
                            QueryAstNode opts = (QueryAstNode)_t;
                            match(_t,30);
                            _t = _t.getNextSibling();
                            if (inputState.guessing == 0) {
                                finalNode.ftsQuery = opts.getText();
                            }
                            break;
                        }
                        default:
                            throw new NoViableAltException(_t);
                        }
                        _t = root.getNextSibling();
                        break;
                    }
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
                    case 146:
                    {
                        int type = _t.getType();
                        AST root = _t;
                        QueryAstNode node = (QueryAstNode)_t;
                        match(_t,type);
                        _t = _t.getFirstChild();
                        finalNode=parseCondPath(_t,currentNode);
                        _t = _retTree;
                        cond=parseExpr(_t);
                        _t = _retTree;
                        if (inputState.guessing == 0) {
                            // Comparison codes for path-first conditions are EQUALS 9, LT 11,
                            // LT_EQUALS 13, GT 15 and GT_EQUALS 17 for the general forms, and Keq
                            // 8, Klt 10, Kle 12, Kgt 14 and Kge 16 for the value forms. The
                            // remaining case, FUNCTION_NAME, gets 18.
                            switch (type) {
                            case 29: finalNode.axis = 9; break;
                            case 82: finalNode.axis = 11; break;
                            case 83: finalNode.axis = 13; break;
                            case 84: finalNode.axis = 15; break;
                            case 85: finalNode.axis = 17; break;
                            case 86: finalNode.axis = 8; break;
                            case 88: finalNode.axis = 10; break;
                            case 89: finalNode.axis = 12; break;
                            case 90: finalNode.axis = 14; break;
                            case 91: finalNode.axis = 16; break;
                            default: finalNode.axis = 18; break;
                            }
                            finalNode.filter = cond;
                        }
                        _t = root.getNextSibling();
                        break;
                    }
                    case 116:
                    {
                        AST root = _t;
                        QueryAstNode kattr = (_t==ASTNULL) ? null : (QueryAstNode)_t;
                        match(_t,116);
                        _t = _t.getFirstChild();
                        // An Kattribute_axis condition replaces currentNode with a fresh step of
                        // axis 20 and nodeTestType 7, taking limit and forward from the attribute
                        // node itself. finalNode stays null, so the shared limit and forward
                        // update below skips it.
                        if (inputState.guessing == 0) {
                            currentNode = new XPathStep();
                            currentNode.axis = 20;
                            currentNode.nodeTestType = 7;
                            currentNode.limit = kattr.slot;
                            currentNode.forward = kattr.enabled;
                            currentNode.nameTest = kattr.qname;
                        }
                        _t = root.getNextSibling();
                        break;
                    }
                    default:
                    {
                        throw new NoViableAltException(_t);
                    }
                    }
                    // The comparison step takes limit and forward from the slot and enabled fields
                    // of the condition node.
                    if (inputState.guessing == 0 && finalNode != null) {
                        finalNode.limit = parseOptimizableCondition_AST_in.slot;
                        finalNode.forward = parseOptimizableCondition_AST_in.enabled;
                    }
                }
                else if (VALUE_FIRST_CONDITION_SET.member(_t.getType()) &&
                    OptimizationRules.isOptimizableComparison(parseOptimizableCondition_AST_in,var,position,true)) {
                    // the path is the right operand, so the comparison is mirrored
                    if (_t==null)   _t=ASTNULL;
                    switch (_t.getType()) {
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
                    {
                        int type = _t.getType();
                        AST root = _t;
                        QueryAstNode node = (QueryAstNode)_t;
                        match(_t,type);
                        _t = _t.getFirstChild();
                        // Here the value operand comes first in the tree, so it is parsed before
                        // the path.
                        cond=parseExpr(_t);
                        _t = _retTree;
                        finalNode=parseCondPath(_t,currentNode);
                        _t = _retTree;
                        if (inputState.guessing == 0) {
                            // Because the path is on the right, the ordering operators are swapped
                            // so the step still reads path op value. Example: value < path is
                            // stored as path > value, so LT gets 15, the code GT gets above, and
                            // Klt gets 14, Kgt's code. EQUALS and Keq keep 9 and 8.
                            switch (type) {
                            case 29: finalNode.axis = 9; break;
                            case 82: finalNode.axis = 15; break;
                            case 83: finalNode.axis = 17; break;
                            case 84: finalNode.axis = 11; break;
                            case 85: finalNode.axis = 13; break;
                            case 86: finalNode.axis = 8; break;
                            case 88: finalNode.axis = 14; break;
                            case 89: finalNode.axis = 16; break;
                            case 90: finalNode.axis = 10; break;
                            default: finalNode.axis = 12; break;
                            }
                            finalNode.filter = cond;
                        }
                        _t = root.getNextSibling();
                        break;
                    }
                    case 146:
                    {
                        AST root = _t;
                        QueryAstNode node = (QueryAstNode)_t;
                        // A FUNCTION_NAME in the value-first set is still parsed path first, then
                        // argument, as in the path-first branch, and gets code 18.
                        match(_t,146);
                        _t = _t.getFirstChild();
                        finalNode=parseCondPath(_t,currentNode);
                        _t = _retTree;
                        cond=parseExpr(_t);
                        _t = _retTree;
                        if (inputState.guessing == 0) {
                            finalNode.axis = 18; finalNode.filter = cond;
                        }
                        _t = root.getNextSibling();
                        break;
                    }
                    default:
                    {
                        throw new NoViableAltException(_t);
                    }
                    }
                    if (inputState.guessing == 0 && finalNode != null) {
                        finalNode.limit = parseOptimizableCondition_AST_in.slot;
                        finalNode.forward = parseOptimizableCondition_AST_in.enabled;
                    }
                }
                else if (OPTIMIZABLE_PATH_SET.member(_t.getType()) &&
                    OptimizationRules.isOptimizablePathCondition(parseOptimizableCondition_AST_in,var)) {
                    // A bare path condition becomes a run of steps starting at currentNode. The
                    // last step built takes the condition node's limit and forward.
                    finalNode=parseCondSteps(_t,currentNode);
                    _t = _retTree;
                    if (inputState.guessing == 0) {
                        finalNode.limit = parseOptimizableCondition_AST_in.slot;
                        finalNode.forward = parseOptimizableCondition_AST_in.enabled;
                    }
                }
                else if (EXPR_SET.member(_t.getType())) {
                    // With a position binding, which comes from a path predicate, the item and
                    // position bindings each take a new slot. Without one, as from a where, the
                    // loop variable's address is saved and it takes a fresh slot for this
                    // condition only.
                    if (inputState.guessing==0) {
                        if (position != null) {
                        allocateVarAddress(var); allocateVarAddress(position);
                        } else {
                        oldAddress = var.index; allocateVarAddress(var);
                        }
                    }
                    cond=parseExpr(_t);
                    _t = _retTree;
                    if (inputState.guessing==0) {
                        if (position != null) {
                        releaseVarLive(position);
                        releaseVarLive(var);
                        // Example: a condition reached directly from a path predicate (inBoolean
                        // false) gets axis 4, with predtype as nodeTestType, the item slot in
                        // position and the position binding's slot in size. The same condition
                        // under a Kand gets axis 5.
                        currentNode.axis = inBoolean ? (short) 5 : (short) 4;
                        currentNode.nodeTestType = predtype;
                        currentNode.position = var.index;
                        currentNode.size = position.index;
                        } else {
                        releaseVarLive(var);
                        currentNode.axis = 5;
                        currentNode.position = var.index;
                        // Restoring puts back the slot the caller allocated, so only this
                        // condition's step refers to the fresh one.
                        var.index = oldAddress;
                        }
                        currentNode.filter = cond;
                    }
                }
                else {
                    throw new NoViableAltException(_t);
                }
            }
        }
        _retTree = _t;
        return currentNode;
    }

    /**
     * Parses a PATHSTEP whose first child is the rest of the path and whose second child is the
     * final step. The final step is written into currentNode after the earlier steps have been
     * linked to it, and the head of the chain is returned. Example: a/b/c is PATHSTEP(PATHSTEP(a,
     * b), c); c fills the outer node, b fills a node whose left is that outer node, and a becomes
     * the head, linked on to b's node.
     */
    public final XPathStep parseOptimizablePathExpr(AST _t) throws RecognitionException {
        QueryAstNode parseOptimizablePathExpr_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep resultNode = null;
        XPathStep currentNode = new XPathStep();

        AST root = _t;
        QueryAstNode ps = (_t==ASTNULL) ? null : (QueryAstNode)_t;
        match(_t,6);
        _t = _t.getFirstChild();
        resultNode=parseOptimizablePathStep(_t,currentNode);
        _t = _retTree;
        parseOptimizableVarStep(_t,currentNode);
        _t = _retTree;
        _t = root;
        _t = _t.getNextSibling();
        _retTree = _t;
        return resultNode;
    }

    /**
     * Returns a root step with axis 0 whose filter is the expression the step starts from. For a
     * plain step, that expression is the child of the step's axis node, and the step itself
     * becomes a new node between the root and nextStep. For a PREDICATE over a non-step base, the
     * base expression is the filter, the condition hangs on the root's right, and nextStep follows
     * on its left.
     */
    public final XPathStep parseOptimizableSingleStep(AST _t, XPathStep nextStep) throws RecognitionException {
        QueryAstNode parseOptimizableSingleStep_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep resultNode = new XPathStep();
        resultNode.axis = 0;
        ExpressionBase rootExpr = null;
        XPathStep newStep = null;

        if (_t==null)   _t=ASTNULL;
        if (STEP_SET.member(_t.getType()) &&
            OptimizationRules.isOptimizableStep(parseOptimizableSingleStep_AST_in,null)) {
            if (inputState.guessing==0) {
                newStep = new XPathStep(); newStep.left = nextStep;
            }
            rootExpr=parseOptimizableStep(_t,newStep);
            _t = _retTree;
            if (inputState.guessing == 0) {
                resultNode.filter = rootExpr;  resultNode.left = newStep;
            }
        }
        else if (_t.getType() == 7) {
            AST root = _t;
            QueryAstNode pred = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,7);
            _t = _t.getFirstChild();
            rootExpr=parseExpr(_t);
            _t = _retTree;
            newStep=parseOptimizableCondition(_t,pred.leftExpr,pred.inputExpr,false,pred.opcode);
            _t = _retTree;
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                resultNode.filter = rootExpr; resultNode.left = nextStep; resultNode.right = newStep;
            }
        }
        else {
            throw new NoViableAltException(_t);
        }

        _retTree = _t;
        return resultNode;
    }

    /**
     * Recurses down the left spine of nested PATHSTEP nodes. Each level creates a step node whose
     * left links to the level above, until the first step is reached, which
     * parseOptimizableFirstStep turns into the chain's head. On the way back,
     * parseOptimizableVarStep fills in each level's own step.
     */
    public final XPathStep parseOptimizablePathStep(AST _t, XPathStep nextStep) throws RecognitionException {
        QueryAstNode parseOptimizablePathStep_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep resultNode = null;
        XPathStep currentNode = null;

        if (_t==null)   _t=ASTNULL;
        if (_t.getType() == 6 &&
            OptimizationRules.isOptimizablePath(parseOptimizablePathStep_AST_in)) {
            AST root = _t;
            QueryAstNode ps = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,6);
            _t = _t.getFirstChild();
            if (inputState.guessing==0) {
                currentNode = new XPathStep(); currentNode.left = nextStep;
            }
            resultNode=parseOptimizablePathStep(_t,currentNode);
            _t = _retTree;
            parseOptimizableVarStep(_t,currentNode);
            _t = _retTree;
            _t = root.getNextSibling();
        }
        else if (EXPR_SET.member(_t.getType())) {
            resultNode=parseOptimizableFirstStep(_t,nextStep);
            _t = _retTree;
        }
        else {
            throw new NoViableAltException(_t);
        }

        _retTree = _t;
        return resultNode;
    }

    /**
     * Fills stepNode from a step that reads the previous step's output rather than an expression
     * of its own. The step is either a bare node test or a PREDICATE whose node test is followed
     * by a condition, which becomes stepNode.right.
     */
    public final void parseOptimizableVarStep(AST _t, XPathStep stepNode) throws RecognitionException {
        QueryAstNode parseOptimizableVarStep_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 7:
        {
            AST root = _t;
            QueryAstNode pred = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,7);
            _t = _t.getFirstChild();
            parseOptimizableVarNodeTest(_t,stepNode);
            _t = _retTree;
            XPathStep currentNode=parseOptimizableCondition(_t,pred.leftExpr,pred.inputExpr,false,pred.opcode);
            _t = _retTree;
            if (inputState.guessing == 0) {
                stepNode.right = currentNode;
            }
            _t = root.getNextSibling();
            break;
        }
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
        case 190:
        case 193:
        {
            parseOptimizableVarNodeTest(_t,stepNode);
            _t = _retTree;
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
    }

    /**
     * The first step of a path is either a step OptimizationRules accepts, parsed by
     * parseOptimizableSingleStep, or any other expression. The latter becomes an axis-0 root step
     * with that expression as filter and nextStep on its left.
     */
    public final XPathStep parseOptimizableFirstStep(AST _t, XPathStep nextStep) throws RecognitionException {
        QueryAstNode parseOptimizableFirstStep_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep resultNode = null;
        ExpressionBase rootExpr = null;

        if (_t==null)   _t=ASTNULL;
        if (STEP_SET.member(_t.getType()) &&
            OptimizationRules.isOptimizableFirstStep(parseOptimizableFirstStep_AST_in)) {
            resultNode=parseOptimizableSingleStep(_t,nextStep);
            _t = _retTree;
        }
        else if (EXPR_SET.member(_t.getType())) {
            rootExpr=parseExpr(_t);
            _t = _retTree;
            if (inputState.guessing == 0) {
                resultNode = new XPathStep(); resultNode.axis = 0;
                resultNode.filter = rootExpr;  resultNode.left = nextStep;
            }
        }
        else {
            throw new NoViableAltException(_t);
        }

        _retTree = _t;
        return resultNode;
    }

    /**
     * Sets stepNode's axis and node test and returns the input expression found under the axis
     * node. A PREDICATE form also parses its condition into stepNode.right, using the predicate's
     * leftExpr and inputExpr bindings and its opcode.
     */
    public final ExpressionBase parseOptimizableStep(AST _t, XPathStep stepNode) throws RecognitionException {
        QueryAstNode parseOptimizableStep_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase rootExpr;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 7:
        {
            AST root = _t;
            QueryAstNode pred = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,7);
            _t = _t.getFirstChild();
            rootExpr=parseOptimizableNodeTest(_t,stepNode);
            _t = _retTree;
            XPathStep currentNode=parseOptimizableCondition(_t,pred.leftExpr,pred.inputExpr,false,pred.opcode);
            _t = _retTree;
            if (inputState.guessing == 0) {
                stepNode.right = currentNode;
            }
            _t = root.getNextSibling();
            break;
        }
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
        case 190:
        case 193:
        {
            rootExpr=parseOptimizableNodeTest(_t,stepNode);
            _t = _retTree;
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
        return rootExpr;
    }

    /**
     * Records the node test in stepNode after parsing the axis beneath it, whose expression is
     * returned unchanged. The codes are QNAME 0, KnodeType 1, KtextType 2, KcommentType 3,
     * Kprocessing_instructionType 4, KattributeType 8 and KdocumentType 9. The name-bearing tests
     * also copy the qname.
     */
    public final ExpressionBase parseOptimizableNodeTest(AST _t, XPathStep stepNode) throws RecognitionException {
        QueryAstNode parseOptimizableNodeTest_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase rootExpr;

        if (_t==null)   _t=ASTNULL;
        int type = _t.getType();
        switch (type) {
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
        case 190:
        case 193:
            break;
        default:
            throw new NoViableAltException(_t);
        }
        AST root = _t;
        QueryAstNode test = (type == 130 || type == 131 || type == 132)
                ? (QueryAstNode)_t : ((_t==ASTNULL) ? null : (QueryAstNode)_t);
        match(_t,type);
        _t = _t.getFirstChild();
        rootExpr=parseOptimizableAxis(_t,stepNode);
        _t = _retTree;
        _t = root.getNextSibling();
        if (inputState.guessing == 0) {
            switch (type) {
            case 28:
                stepNode.nodeTestType = 0; stepNode.nameTest = test.qname;
                break;
            case 129:
                stepNode.nodeTestType = 4; stepNode.nameTest = test.qname;
                break;
            case 130:
                stepNode.nodeTestType = 3;
                break;
            case 131:
                stepNode.nodeTestType = 2;
                break;
            case 132:
                stepNode.nodeTestType = 1;
                break;
            case 190:
                stepNode.nodeTestType = 9; stepNode.nameTest = test.qname;
                break;
            default:
                stepNode.nodeTestType = 8; stepNode.nameTest = test.qname;
                break;
            }
        }
        _retTree = _t;
        return rootExpr;
    }

    /**
     * Accepts only Kchild_axis, Kdescendant_axis and Kdescendant_or_self_axis and stores type -
     * 117, so they become axes 1, 2 and 3, the values appendStep treats as continuations. The
     * single child is the step's input expression, parsed normally and returned.
     */
    public final ExpressionBase parseOptimizableAxis(AST _t, XPathStep stepNode) throws RecognitionException {
        QueryAstNode parseOptimizableAxis_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        ExpressionBase rootExpr;

        if (_t==null)   _t=ASTNULL;
        int type = _t.getType();
        switch (type) {
        case 118:
        case 119:
        case 120:
            break;
        default:
            throw new NoViableAltException(_t);
        }
        AST root = _t;
        QueryAstNode node = (QueryAstNode)_t;
        match(_t,type);
        _t = _t.getFirstChild();
        rootExpr=parseExpr(_t);
        _t = _retTree;
        _t = root.getNextSibling();
        if (inputState.guessing == 0) {
            stepNode.axis = (short) (type - 117);
        }
        _retTree = _t;
        return rootExpr;
    }

    /**
     * Uses the same node-test codes as parseOptimizableNodeTest, but the axis beneath it has no
     * input expression, so nothing is returned.
     */
    public final void parseOptimizableVarNodeTest(AST _t, XPathStep stepNode) throws RecognitionException {
        QueryAstNode parseOptimizableVarNodeTest_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;

        if (_t==null)   _t=ASTNULL;
        int type = _t.getType();
        switch (type) {
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
        case 190:
        case 193:
            break;
        default:
            throw new NoViableAltException(_t);
        }
        AST root = _t;
        QueryAstNode test = (type == 130 || type == 131 || type == 132)
                ? (QueryAstNode)_t : ((_t==ASTNULL) ? null : (QueryAstNode)_t);
        match(_t,type);
        _t = _t.getFirstChild();
        parseOptimizableVarAxis(_t,stepNode);
        _t = _retTree;
        _t = root.getNextSibling();
        if (inputState.guessing == 0) {
            switch (type) {
            case 28:
                stepNode.nodeTestType = 0; stepNode.nameTest = test.qname;
                break;
            case 129:
                stepNode.nodeTestType = 4; stepNode.nameTest = test.qname;
                break;
            case 130:
                stepNode.nodeTestType = 3;
                break;
            case 131:
                stepNode.nodeTestType = 2;
                break;
            case 132:
                stepNode.nodeTestType = 1;
                break;
            case 190:
                stepNode.nodeTestType = 9; stepNode.nameTest = test.qname;
                break;
            default:
                stepNode.nodeTestType = 8; stepNode.nameTest = test.qname;
                break;
            }
        }
        _retTree = _t;
    }

    /**
     * The leaf form of the axis: the node has no children, and the step's axis becomes type - 117;
     * Kdescendant_axis, for example, gives 2.
     */
    public final void parseOptimizableVarAxis(AST _t, XPathStep stepNode) throws RecognitionException {
        QueryAstNode parseOptimizableVarAxis_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;

        if (_t==null)   _t=ASTNULL;
        int type = _t.getType();
        switch (type) {
        case 118:
        case 119:
        case 120:
        {
            QueryAstNode node = (QueryAstNode)_t;
            match(_t,type);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                stepNode.axis = (short) (type - 117);
            }
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
    }

    /**
     * Parses the path side of an optimizable comparison and returns the step that will carry the
     * operator and value. For a multi-step path, parseCondSteps builds the leading steps from
     * currentNode, the last step goes into a fresh node, and appendStep links them. A single step
     * is written into currentNode. A METADATA operand needs a VARIABLE followed by an EMPTYSEQ (no
     * key) or a STRING_LITERAL key, and marks currentNode with nodeTestType 10; the VARIABLE is
     * matched but not read.
     */
    public final XPathStep parseCondPath(AST _t, XPathStep currentNode) throws RecognitionException {
        QueryAstNode parseCondPath_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep finalNode = null;
        XPathStep newNode = null;
        String metadatakey = null;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 6:
        {
            AST root = _t;
            QueryAstNode node = (QueryAstNode)_t;
            match(_t,6);
            _t = _t.getFirstChild();
            if (inputState.guessing==0) {
                newNode = new XPathStep();
            }
            XPathStep prev=parseCondSteps(_t,currentNode);
            _t = _retTree;
            finalNode=parseLastCondStep(_t,newNode);
            _t = _retTree;
            if (inputState.guessing == 0) {
                // The last step links to the deepest leading step as a continuation when its axis
                // is 1 to 3, otherwise as a condition on it.
                appendStep(prev, newNode);
            }
            _t = root.getNextSibling();
            break;
        }
        case 21:
        {
            AST root = _t;
            QueryAstNode metadataNode = (QueryAstNode)_t;
            match(_t,21);
            _t = _t.getFirstChild();
            QueryAstNode variableNode = (QueryAstNode)_t;
            match(_t,133);
            AST keyNode = _t.getNextSibling();
            if (keyNode==null)   keyNode=ASTNULL;
            switch (keyNode.getType()) {
            case 4:
            {
                QueryAstNode emptyNode = (QueryAstNode)keyNode;
                match(keyNode,4);
                _t = keyNode.getNextSibling();
                if (inputState.guessing == 0) {
                    metadatakey = null;
                }
                break;
            }
            case 30:
            {
                QueryAstNode lit = (QueryAstNode)keyNode;
                match(keyNode,30);
                _t = keyNode.getNextSibling();
                if (inputState.guessing == 0) {
                    metadatakey = lit.getText();
                }
                break;
            }
            default:
            {
                throw new NoViableAltException(keyNode);
            }
            }
            _t = root.getNextSibling();
            if (inputState.guessing == 0) {
                finalNode = currentNode; finalNode.nodeTestType = 10;
                finalNode.metadataName = metadatakey;
            }
            break;
        }
        case 28:
        case 116:
        case 131:
        case 133:
        {
            finalNode=parseLastCondStep(_t,currentNode);
            _t = _retTree;
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
        return finalNode;
    }

    /**
     * Builds all but the last step of a condition path and returns the deepest step built, to
     * which the caller links the next step. The first step always fills currentNode; each later
     * step goes into a new node linked to its predecessor by appendStep.
     */
    public final XPathStep parseCondSteps(AST _t, XPathStep currentNode) throws RecognitionException {
        QueryAstNode parseCondSteps_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep previousNode = null;
        XPathStep newNode = null;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 6:
        {
            AST root = _t;
            QueryAstNode node = (QueryAstNode)_t;
            match(_t,6);
            _t = _t.getFirstChild();
            if (inputState.guessing==0) {
                newNode = new XPathStep();
            }
            XPathStep prev=parseCondSteps(_t,currentNode);
            _t = _retTree;
            parseOptimizableVarStep(_t,newNode);
            _t = _retTree;
            if (inputState.guessing == 0) {
                // The new node is returned as the predecessor for the next level up.
                appendStep(prev, newNode); previousNode = newNode;
            }
            _t = root.getNextSibling();
            break;
        }
        case 7:
        case 28:
        case 129:
        case 130:
        case 131:
        case 132:
        case 190:
        case 193:
        {
            parseOptimizableVarStep(_t,currentNode);
            _t = _retTree;
            if (inputState.guessing == 0) {
                previousNode = currentNode;
            }
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
        return previousNode;
    }

    /**
     * Sets the node test of the path's final step and returns the step the comparison will apply
     * to. For a QNAME, currentNode takes the name and axis, and a new step with nodeTestType 5 is
     * hung on its right and returned. For Kattribute_axis (7), KtextType (6) and VARIABLE (5),
     * currentNode itself is marked and returned.
     */
    public final XPathStep parseLastCondStep(AST _t, XPathStep currentNode) throws RecognitionException {
        QueryAstNode parseLastCondStep_AST_in = (_t == ASTNULL) ? null : (QueryAstNode)_t;
        XPathStep finalNode = currentNode;

        if (_t==null)   _t=ASTNULL;
        switch (_t.getType()) {
        case 28:
        {
            AST root = _t;
            QueryAstNode q = (_t==ASTNULL) ? null : (QueryAstNode)_t;
            match(_t,28);
            _t = _t.getFirstChild();
            parseOptimizableVarAxis(_t,currentNode);
            _t = _retTree;
            if (inputState.guessing == 0) {
                finalNode = new XPathStep();
                finalNode.nodeTestType = 5;
                currentNode.nodeTestType = 0;
                currentNode.nameTest = q.qname;
                currentNode.right = finalNode;
            }
            _t = root.getNextSibling();
            break;
        }
        case 116:
        {
            QueryAstNode attr = (QueryAstNode)_t;
            match(_t,116);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                finalNode.nodeTestType = 7; finalNode.nameTest = attr.qname;
            }
            break;
        }
        case 131:
        {
            QueryAstNode node = (QueryAstNode)_t;
            match(_t,131);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                finalNode.nodeTestType = 6;
            }
            break;
        }
        case 133:
        {
            QueryAstNode node = (QueryAstNode)_t;
            match(_t,133);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                finalNode.nodeTestType = 5;
            }
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
        }
        _retTree = _t;
        return finalNode;
    }

    /**
     * Token names indexed by token type, which ANTLR uses when printing tokens in error messages.
     * The numbers the rules above test correspond to positions here; for example 27 is
     * Kmodule_namespace and 76 is Kand.
     */
    public static final String[] _tokenNames = {
        "<0>",
        "EOF",
        "<2>",
        "NULL_TREE_LOOKAHEAD",
        "EMPTYSEQ",
        "PARAMLIST",
        "PATHSTEP",
        "PREDICATE",
        "LASTPREDICATE",
        "DOCUMENT",
        "UNARY_MINUS",
        "UNARY_PLUS",
        "BINDVAR",
        "UNORDERED",
        "NOT",
        "EXISTS",
        "EMPTY",
        "GROUP_BY",
        "DISTINCT_VALUES",
        "FTS",
        "ITEM",
        "METADATA",
        "TUPLE_BINDER",
        "ORDER_SPEC",
        "ORDER_INSTRUCTION",
        "CONTEXT_ACCESS",
        "SEMICOLON",
        "Kmodule_namespace",
        "QNAME",
        "EQUALS",
        "STRING_LITERAL",
        "Kxquery_version",
        "Kdeclare_option",
        "Kdeclare_base_uri",
        "Kimport_schema",
        "Kat_stringLiteral",
        "Knamespace",
        "Kdefault_element",
        "Kimport_module",
        "Kdefine_variable",
        "COLON_EQUALS",
        "Kexternal",
        "Kvalidation_lax",
        "Kvalidation_strict",
        "Kvalidation_skip",
        "COMMA",
        "LBRACE",
        "RBRACE",
        "Kfor",
        "Kat",
        "DOLLAR",
        "Kin",
        "Klet",
        "Kwhere",
        "Kstable",
        "Korder_by",
        "Kascending",
        "Kdescending",
        "Kascending_if",
        "LPAR",
        "RPAR",
        "Kempty_greatest",
        "Kempty_least",
        "Kcollation",
        "Kreturn",
        "Ksome",
        "Kevery",
        "Ksatisfies",
        "Ktypeswitch",
        "Kdefault",
        "Kcase",
        "Kas",
        "Kif",
        "Kthen",
        "Kelse",
        "Kor",
        "Kand",
        "Kinstanceof",
        "Ktreat_as",
        "Kcastable_as",
        "Kcast_as",
        "NOT_EQUALS",
        "LT",
        "LT_EQUALS",
        "GT",
        "GT_EQUALS",
        "Keq",
        "Kne",
        "Klt",
        "Kle",
        "Kgt",
        "Kge",
        "Kis",
        "Kisnot",
        "LT_LT",
        "GT_GT",
        "Kto",
        "PLUS",
        "MINUS",
        "STAR",
        "Kdiv",
        "Kidiv",
        "Kmod",
        "VBAR",
        "Kunion",
        "Kintersect",
        "Kexcept",
        "EXT_KEY",
        "EXT_CONTENT",
        "SLASH",
        "SLASH_SLASH",
        "LBRACK",
        "RBRACK",
        "DOT",
        "DOT_DOT",
        "AT",
        "Kattribute_axis",
        "Kself_axis",
        "Kchild_axis",
        "Kdescendant_axis",
        "Kdescendant_or_self_axis",
        "Kparent_axis",
        "Kancestor_axis",
        "Kancestor_or_self_axis",
        "Kfollowing_axis",
        "Kfollowing_sibling_axis",
        "Kpreceding_axis",
        "Kpreceding_sibling_axis",
        "WILDCARD",
        "Kprocessing_instructionType",
        "KcommentType",
        "KtextType",
        "KnodeType",
        "VARIABLE",
        "ORDERED",
        "Kvalidate_lbrace",
        "Kvalidate_global",
        "Kvalidate_context",
        "Kvalidate_lax",
        "Kvalidate_strict",
        "Kvalidate_skip",
        "Ktype",
        "LPAREN",
        "RPAREN",
        "Kcontext",
        "Kglobal",
        "FUNCTION_NAME",
        "START_TAG_OPEN",
        "TAG_QNAME",
        "EMPTY_TAG_CLOSE",
        "START_TAG_CLOSE",
        "BOUNDARY_WHITESPACE",
        "END_TAG_OPEN",
        "END_TAG_CLOSE",
        "ELEMENT_CONTENT",
        "WHITESPACE",
        "VALUE_INDICATOR",
        "OPEN_QUOTE",
        "CLOSE_QUOTE",
        "OPEN_APOS",
        "CLOSE_APOS",
        "ATTRIBUTE_CONTENT",
        "CDATA_START",
        "CDATA_CONTENTS",
        "CDATA_END",
        "XML_COMMENT_START",
        "XML_COMMENT_CONTENTS",
        "XML_COMMENT_END",
        "PI_START",
        "PI_TARGET",
        "PI_CONTENTS",
        "PI_END",
        "KelementConstructorQName",
        "KelementConstructor",
        "KattributeConstructorQName",
        "KattributeConstructor",
        "KdocumentConstructor",
        "KtextConstructor",
        "KpiConstructorQName",
        "KpiConstructor",
        "KcommentConstructor",
        "INTEGER",
        "DECIMAL",
        "DOUBLE",
        "Kdeclare_namespace",
        "Kdefault_function",
        "Kdefault_collation",
        "QMARK",
        "KemptySequence",
        "KitemType",
        "KdocumentType",
        "KelementType",
        "Knillable",
        "KattributeType",
        "Kdeclare_boundary_space",
        "Kpreserve",
        "Kstrip",
        "Kdeclare_construction",
        "Kdefine_function",
        "KfuncAs"
    };

    /**
     * Each BitSet below is a fixed set of token types, used to pick an alternative without trying
     * it. Type n is bit n mod 64 of word n / 64.
     */
    private static final long[] makeOptimizableExprSet() {
        long[] data = new long[8];
        data[0]=281475245146304L;
        data[2]=4611686018427387934L;
        data[3]=2L;
        return data;
    }
    /**
     * Used together with OptimizationRules.isOptimizableExpr in the default branch of
     * parseExprSingle; membership alone does not select the optimized form.
     */
    public static final BitSet OPTIMIZABLE_EXPR_SET = new BitSet(makeOptimizableExprSet());
    private static final long[] makeExprSet() {
        long[] data = new long[8];
        data[0]=49858456193069008L;
        data[1]=-139603342111278826L;
        data[2]=4683728537467486334L;
        data[3]=2L;
        return data;
    }
    /**
     * Marks the types that can start an ordinary expression. It bounds the argument loops of
     * parseSequenceExpr and parseFunctionCall and selects the generic fallback in the optimizable
     * rules.
     */
    public static final BitSet EXPR_SET = new BitSet(makeExprSet());
    private static final long[] makeOptimizablePathSet() {
        long[] data = new long[8];
        data[0]=268435648L;
        data[2]=4611686018427387934L;
        data[3]=2L;
        return data;
    }
    /**
     * Tested before OptimizationRules.isOptimizablePath and isOptimizablePathCondition are called.
     */
    public static final BitSet OPTIMIZABLE_PATH_SET = new BitSet(makeOptimizablePathSet());
    private static final long[] makePathFirstConditionSet() {
        long[] data = { 537395200L, 4503599887155200L, 262144L, 0L, 0L, 0L};
        return data;
    }
    /**
     * Paired with isOptimizableComparison called with false, for comparisons whose path is the
     * left operand.
     */
    public static final BitSet PATH_FIRST_CONDITION_SET = new BitSet(makePathFirstConditionSet());
    private static final long[] makeValueFirstConditionSet() {
        long[] data = { 536870912L, 259784704L, 262144L, 0L, 0L, 0L};
        return data;
    }
    /**
     * Paired with isOptimizableComparison called with true, for comparisons whose path is the
     * right operand.
     */
    public static final BitSet VALUE_FIRST_CONDITION_SET = new BitSet(makeValueFirstConditionSet());
    private static final long[] makeStepSet() {
        long[] data = new long[8];
        data[0]=268435584L;
        data[2]=4611686018427387934L;
        data[3]=2L;
        return data;
    }
    /**
     * Tested before OptimizationRules.isOptimizableStep and isOptimizableFirstStep are called.
     */
    public static final BitSet STEP_SET = new BitSet(makeStepSet());
}
