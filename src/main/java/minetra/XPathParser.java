/*
 * Recursive-descent parser on the antlr runtime that turns an XQuery token stream into a
 * QueryAstNode tree, resolving names as it goes and choosing each alternative from the single
 * lookahead token LA(1). module() is the entry point: it reads an optional version, the prolog
 * declarations and either a query body or a library module, and every rule leaves its subtree in
 * returnAST for its caller to attach through antlr's ASTPair helpers. Three pieces of shared state
 * make call order matter: contextTracker holds the namespace prefixes bound so far, variables is a
 * scope stack that binds each $name, the context item, position and size at the point of
 * declaration, and staticContext carries option settings. Module imports compile other modules
 * through QueryCompiler and record them in importedModules, and isUpdating reports on both the
 * parsed query and those modules.
 */
package minetra;

import antlr.ANTLRException;
import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import antlr.collections.impl.ASTArray;

/**
 * Parser that builds QueryAstNode trees and declares variables as a side effect of parsing. Each
 * rule method leaves its result in returnAST, so a caller must read returnAST right after the
 * call, before invoking another rule.
 *
 * Hand-written parser for a path-expression grammar. Each parse method leaves its result in
 * returnAST, and callers read it right after the call. Variable bindings for the context item,
 * position and size are kept in a scope stack so that nested steps and predicates resolve to their
 * own bindings.
 *
 * ANTLR LL(k) parser for the XPath/XQuery grammar that builds a QueryAstNode tree. Each rule
 * leaves its subtree in returnAST, and callers attach it from there. Name resolution and the
 * rewriting of built-in calls happen during parsing, so these rules depend on the current variable
 * scope and namespace bindings.
 *
 * Parser rules for direct and computed constructors. Each rule leaves its tree in returnAST.
 * contextTracker holds the namespace prefixes bound so far, and a node's scope is taken from it
 * while parsing.
 *
 * Parser for (X)Query expressions, building trees of QueryAstNode. Token types are used as raw
 * numbers; their names are listed in tokenNames.
 */
public class XPathParser extends LLkParser
 {

	
	/**
	 * Name under which path steps and predicates declare the context item, and under which '.',
	 * axis steps, a leading '/' and reverse-axis steps look it up. When findVariable returns null
	 * for it, no context item is in scope, and those rules fall back to CONTEXT_ACCESS (25) or
	 * DOCUMENT (9) nodes instead of a VARIABLE reference.
	 */
	public static final ExpandedName contextItemName = new ExpandedName("", "", "%$");

	/**
	 * Declared by each predicate next to the context item; a call that functionCall resolves to
	 * code 1 (position()) becomes a reference to the innermost binding of this name, and is a
	 * parse error when no predicate encloses it.
	 */
	public static final ExpandedName POSITION_VAR = new ExpandedName("", "", "%position");

	/**
	 * Size counterpart of POSITION_VAR, declared per predicate; calls resolved to function code 2
	 * (last()) bind to the innermost one or fail outside a predicate.
	 */
	public static final ExpandedName sizeName = new ExpandedName("", "", "%size");

	
		
	/**
	 * Scope stack of variable bindings. Rules push a scope before declaring names and pop it once
	 * their last sub-rule is parsed, so findVariable sees only bindings of enclosing constructs;
	 * the pairs are in scopedExpr, typeswitchExpr, caseClause, functionDecl, parsePredicates and
	 * parsePathStep.
	 */
	private final VariableScope variables = new VariableScope();

    /**
     * Namespace that resolveQName gives unprefixed names of kind 2, the kind functionCall and
     * functionDecl use for function names; the declaration rule for token 185 replaces the initial
     * value.
     */
    private String defaultElementNamespace = "http://www.w3.org/2003/05/xpath-functions";

	/**
	 * Prefix-to-namespace bindings built up from the module declaration, namespace declarations,
	 * module imports, the default element declaration (prefix "") and xmlns attributes. Rules copy
	 * getScope() onto nodes whose names are resolved later, and directElementConstructor restores
	 * a saved scope when its element ends.
	 */
	private NamespaceBindings contextTracker = new NamespaceBindings();

	/**
	 * Option settings pushed by optionDecl and by extension expressions; parseLetExpr brackets its
	 * body with getSettings and restoreSettings so its own settings do not outlive the braces.
	 */
	private DebugOptions staticContext = new DebugOptions();

    /**
     * Set by the boundary-space declaration; while true, directElementConstructor keeps whitespace
     * between pieces of element content as ELEMENT_CONTENT nodes instead of dropping it.
     */
    private boolean preserveBoundarySpace = false;

	/**
	 * Becomes true when functionCall resolves a call to code 19; isUpdating reports it.
	 */
	private boolean needsContext = false;

    /**
     * Compiled imported modules keyed by their target namespace; moduleImport uses the key to
     * reject a second import of the same namespace.
     */
    public Map<String, XQueryFunctionModule> importedModules = new HashMap<String, XQueryFunctionModule>();

    /**
     * Supplies imported module text and tracks the import being compiled; mainModule and
     * libraryModule consult hasImport on it to decide which kind of module is allowed here.
     */
    public ModuleImportResolver moduleResolver;

    /**
     * True when this query contained a call with function code 19, or when any imported module
     * reports isModifying; the final return is reached only when needsContext is false.
     */
    public boolean isUpdating()
    {
        if(needsContext)
            return true;
        for(XQueryFunctionModule query : (importedModules.values()))
            if(query.isModifying())
                return true;

        return needsContext;
    }

    /**
     * Follows childAt(2) links from clause to clause and adds child under the first node that has
     * nothing there, so a FLWOR return expression ends up below the last for, let or where clause
     * of the chain.
     */
    private void appendToLast(QueryAstNode parent, QueryAstNode child)
    {
        QueryAstNode current = parent.childAt(2);
        if(current == null)
            parent.addChild(child);
        else
            appendToLast(current, child);
    }

    // Collects the variables bound by the clause chain and attaches them to a tuple binder at its end.
    private ArrayList<NameBinding> collectOrderVars(QueryAstNode forClauses, ArrayList<NameBinding> vars)
    {
        if(vars == null)
            vars = new ArrayList<NameBinding>();
        // Types 48 and 52 contribute leftExpr and rightExpr (rightExpr only when present), each only
        // when referenced (an unreferenced variable gets no address). Type 53 contributes nothing
        // but is walked through. Type 22 ends the walk, and any other type is rejected.
        if(forClauses.getType() == 48 || forClauses.getType() == 52)
        {
            if(forClauses.leftExpr.slot > 0)
                vars.add(forClauses.leftExpr);
            if(forClauses.rightExpr != null && forClauses.rightExpr.slot > 0)
                vars.add(forClauses.rightExpr);
        } else
        if(forClauses.getType() == 22)
        {
            forClauses.setBinderVars(vars);
            return vars;
        } else
        if(forClauses.getType() != 53)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "malformed order by query tree");
        }
        // Types 48, 52 and 53 continue along childAt(2). At the end of a chain that has no tuple
        // binder yet, a new TUPLE_BINDER (22) node carrying vars is added there, so a later call
        // over the same chain stops at that node and replaces its list instead of adding another.
        QueryAstNode rightChild = forClauses.childAt(2);
        if(rightChild != null)
            return collectOrderVars(rightChild, vars);
        // The binder and the returned list are the same ArrayList object, so changes the caller
        // makes to vars, such as retainAll, also change the binder's list.
        QueryAstNode tupleBinder = new QueryAstNode(forClauses.getSetting(), 22, "tuple binder");
        tupleBinder.setBinderVars(vars);
        forClauses.addChild(tupleBinder);
        return vars;
    }

    /**
     * Collects the binding of every VARIABLE (133) node in the subtree, depth first over children;
     * a variable used twice is added twice, which only affects the list's length since flworExpr
     * uses it just through retainAll.
     */
    private ArrayList<NameBinding> collectVarRefs(QueryAstNode ast, ArrayList<NameBinding> vars)
    {
        if(vars == null)
            vars = new ArrayList<NameBinding>();
        if(ast.getType() == 133)
            vars.add(ast.leftExpr);
        for(QueryAstNode child = ast.firstChild(); child != null; child = child.nextSibling())
            collectVarRefs(child, vars);

        return vars;
    }

    // Removes clauses whose variables are not in usedVars and returns them as a chain.
    private QueryAstNode pruneUnused(QueryAstNode origTree, ArrayList<NameBinding> usedVars)
    {
        // Stops at the TUPLE_BINDER that collectOrderVars appended, so every clause before it
        // still has a non-null childAt(2) for copyFrom to read.
        if(origTree == null)
            return null;
        if(origTree.getType() == 22)
            return null;
        QueryAstNode unusedAtt = null;
        QueryAstNode nextAST = origTree.childAt(2);
        // A clause is kept when either of its two binding fields is in usedVars; whereExpr assigns
        // neither field on its node.
        boolean used = usedVars.contains(origTree.leftExpr) || usedVars.contains(origTree.rightExpr);
        if(!used)
        {
            // An unused clause is copied out, then the node itself is overwritten with its
            // successor in place, so the parent's link stays valid and the same node is examined
            // again by the recursive call. The copy keeps its first child, the clause's own
            // expression, and the remaining unused clauses are linked after that child as its next
            // sibling. For a chain for $a, for $b, binder with usedVars [$a]: $a stays, the $b
            // node takes the binder's contents, and the result is a copy of the $b clause.
            unusedAtt = origTree.copy();
            origTree.copyFrom(nextAST);
            QueryAstNode nextUnused = pruneUnused(origTree, usedVars);
            unusedAtt.firstChild().setNextSibling(nextUnused);
        } else
        {
            // A used clause stays in place; pruning continues with the clause after it.
            unusedAtt = pruneUnused(nextAST, usedVars);
        }
        return unusedAtt;
    }

    /**
     * Builds a parser with one token of lookahead and the given resolver; libraryModule requires
     * the resolver and moduleImport calls it, while mainModule also accepts null.
     */
    public XPathParser(TokenStream lexer, ModuleImportResolver resolver)
    {
        this(lexer, 1);
        moduleResolver = resolver;
    }

    /**
     * Runs module() and returns getAST(), which is the returnAST module() left: the first
     * top-level subtree, with any later ones as its siblings.
     */
    public AST parse()
        throws ANTLRException
    {
        module();
        return getAST();
    }

    /**
     * Variable names resolve with kind 3, so an unprefixed $x gets a null namespace, never the
     * default element or function namespace.
     */
    private ExpandedName resolveName(String qname)
    {
        return resolveQName(qname, 3);
    }

    /**
     * Turns a lexical name into an ExpandedName of prefix, namespace and local part. Prefixed
     * names take the namespace bound to their prefix in contextTracker, and an unbound prefix is a
     * parse error; unprefixed names take a namespace chosen by type: 0 the binding of prefix "", 1
     * and 3 none, 2 defaultElementNamespace, and any other value none.
     */
    private ExpandedName resolveQName(String qname, int type)
    {
        String uri = null;
        int colon = qname.indexOf(':');
        if(colon == -1)
        {
            // A bare "*" matches any name in any namespace whatever the type: the result is
            // ExpandedName("", "*", "*").
            if(qname.equals("*"))
                return new ExpandedName("", "*", "*");
            switch(type)
            {
            case 0:
                // May be null when no default element namespace was declared; unlike the prefixed
                // case, unprefixed names are not checked for a missing namespace.
                uri = contextTracker.resolvePrefix("");
                break;

            case 1:
            case 3:
                uri = null;
                break;

            case 2:
                uri = defaultElementNamespace;
                break;
            }
            return new ExpandedName("", uri, qname);
        }
        String prefix = qname.substring(0, colon);
        // A "*" prefix as in "*:item" gives namespace "*" without a lookup; otherwise "p:item"
        // resolves through contextTracker to (p, the namespace bound to p, item).
        uri = !prefix.equals("*") ? contextTracker.resolvePrefix(prefix) : "*";
        if(uri == null)
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, (new StringBuffer()).append("Unbound namespace prefix used in ").append(qname).toString());
        String local = qname.substring(colon + 1);
        return new ExpandedName(prefix, uri, local);
    }

    /**
     * Builds a flat sequence: null plus e gives e; e1 plus e2 wraps e1 in a new COMMA (45) node
     * and adds e2; a further e3 is added to that same node, giving COMMA(e1, e2, e3). A first
     * operand that is already a COMMA node is extended rather than wrapped.
     */
    private QueryAstNode appendOperand(QueryAstNode top, QueryAstNode expr)
    {
        if(top == null)
            return expr;
        if(top.getType() != 45)
        {
            QueryAstNode node = (QueryAstNode)astFactory.create(0x2d, ",");
            node.addChild(top);
            top = node;
        }
        top.addChild(expr);
        return top;
    }

    /**
     * The option settings collected while parsing, read by callers after parse() returns.
     */
    public DebugOptions getStaticContext()
    {
        return staticContext;
    }

    // Shallow comparison of two nodes by type and by the type-specific payload.
    public static boolean sameTree(QueryAstNode left, QueryAstNode right)
    {
        // The same reference or two nulls are equal; exactly one null is not.
        if(left == right)
            return true;
        if((left == null) ^ (right == null))
            return false;
        if(left.getType() != right.getType())
            return false;
        // Only node type and type-specific payload are compared, never children; a type not listed
        // below matches on type alone, so any two COMMA nodes compare equal whatever their
        // operands.
        switch(left.getType())
        {
        // QNAME and EXT_KEY nodes compare their resolved names.
        case 28:
        case 107:
            return left.qname.equals(right.qname);

        // Literals, text content, tag names and processing-instruction pieces compare their raw
        // text.
        case 30:
        case 108:
        case 148:
        case 151:
        case 154:
        case 161:
        case 163:
        case 166:
        case 169:
        case 170:
        case 181:
        case 182:
        case 183:
            return left.getText().equals(right.getText());

        // References to the same NameBinding match, including two unbound ones; one bound and one
        // unbound never match; two references bound to different bindings match only when both are
        // context item references named %$.
        case 133:
            if(left.leftExpr == right.leftExpr)
                return true;
            if(left.leftExpr == null ^ right.leftExpr == null)
                return false;
            if(left.getText().equals("%$") && right.getText().equals("%$"))
                return true;
            return false;

        // Constructors that carry their name in the token compare label; when the left label is
        // null, the right must be null too and the texts equal. computedPIConstructor never sets
        // label, so type 178 nodes always compare by text.
        case 172:
        case 174:
        case 178:
            if(left.label == null)
                return right.label == null && left.getText().equals(right.getText());
            return left.label.equals(right.label);
        }
        return true;
    }

    /**
     * Installs the token name table used for antlr error messages and an ASTFactory built from the
     * token-to-class map, which resetTokenAstClassMap has just set to null.
     */
    public XPathParser(TokenStream lexer, int k)
    {
        super(lexer, k);
        tokenNames = _tokenNames;
        resetTokenAstClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    // An optional version declaration followed by a main or a library module.
    public final void module()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode module_AST = null;
        // The case list is every token that may begin a module; only Kxquery_version (31) takes
        // the version branch, which must be followed by SEMICOLON (26), and any other token is a
        // parse error.
        switch(LA(1))
        {
        case 1:
        case 13:
        case 27:
        case 28:
        case 30:
        case 32:
        case 33:
        case 34:
        case 37:
        case 38:
        case 39:
        case 42:
        case 43:
        case 44:
        case 48:
        case 50:
        case 52:
        case 59:
        case 65:
        case 66:
        case 68:
        case 72:
        case 97:
        case 98:
        case 99:
        case 107:
        case 109:
        case 110:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
        case 132:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 146:
        case 147:
        case 162:
        case 165:
        case 168:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 184:
        case 185:
        case 186:
        case 190:
        case 191:
        case 193:
        case 194:
        case 197:
        case 198:
            break;

        case 31:
            versionDecl();
            // versionDecl leaves returnAST null, so nothing is added for the version.
            astFactory.addASTChild(currentAST, returnAST);
            match(26);
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // After the optional version, Kmodule_namespace (27) selects a library module and every
        // other starting token a main module.
        switch(LA(1))
        {
        case 1:
        case 13:
        case 28:
        case 30:
        case 32:
        case 33:
        case 34:
        case 37:
        case 38:
        case 39:
        case 42:
        case 43:
        case 44:
        case 48:
        case 50:
        case 52:
        case 59:
        case 65:
        case 66:
        case 68:
        case 72:
        case 97:
        case 98:
        case 99:
        case 107:
        case 109:
        case 110:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
        case 132:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 146:
        case 147:
        case 162:
        case 165:
        case 168:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 184:
        case 185:
        case 186:
        case 190:
        case 191:
        case 193:
        case 194:
        case 197:
        case 198:
            mainModule();
            astFactory.addASTChild(currentAST, returnAST);
            break;

        case 27:
            libraryModule();
            astFactory.addASTChild(currentAST, returnAST);
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // ASTPair collects the parts as siblings: root is the first non-null subtree and later
        // ones follow it as next siblings.
        module_AST = (QueryAstNode)currentAST.root;
        returnAST = module_AST;
    }

    /**
     * Consumes the version token and builds no tree, so returnAST stays null and module() attaches
     * nothing for it.
     */
    public final void versionDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode version_AST = null;
        QueryAstNode tmp2_AST = null;
        tmp2_AST = (QueryAstNode)astFactory.create(LT(1));
        match(31);
        version_AST = (QueryAstNode)currentAST.root;
        returnAST = version_AST;
    }

    public final void mainModule()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode mainModule_AST = null;
        // Module text compiled for an import must be a library module, so a main module is refused
        // while the resolver reports an import in progress.
        if(moduleResolver != null && moduleResolver.hasImport())
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, "Imported module is not a library module");
        // The prolog is parsed first so its namespace, variable and function declarations are in
        // place when names in the body are resolved.
        prolog();
        astFactory.addASTChild(currentAST, returnAST);
        queryBody();
        astFactory.addASTChild(currentAST, returnAST);
        mainModule_AST = (QueryAstNode)currentAST.root;
        returnAST = mainModule_AST;
    }

    /**
     * The converse of mainModule: a library module is accepted only while the resolver reports an
     * import in progress, and it has a module declaration and a prolog but no query body.
     */
    public final void libraryModule()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode libraryModule_AST = null;
        if(moduleResolver == null || !moduleResolver.hasImport())
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, "Query is a library module");
        // moduleDecl binds the module prefix before the prolog, so prolog declarations can already
        // use it.
        moduleDecl();
        astFactory.addASTChild(currentAST, returnAST);
        prolog();
        astFactory.addASTChild(currentAST, returnAST);
        libraryModule_AST = (QueryAstNode)currentAST.root;
        returnAST = libraryModule_AST;
    }

    /**
     * Loops while the lookahead is in followSet1, dispatches on it to one declaration rule, then
     * requires SEMICOLON (26). Declarations that only change parser state (namespace, boundary
     * space, option, module import, the default element namespace) return null and add nothing;
     * the others become siblings in source order. Schema imports and construction declarations
     * always throw.
     */
    public final void prolog()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode prolog_AST = null;
        while(followSet1.member(LA(1)))
        {
            switch(LA(1))
            {
            case 32:
                optionDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 33:
                baseURIDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 34:
                schemaImport();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 37:
            case 185:
                defaultNamespaceDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 38:
                moduleImport();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 39:
                varDeclaration();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 42:
            case 43:
            case 44:
                validationMode();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 184:
                namespaceDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 186:
                defaultCollationDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 194:
                xmlSpaceDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 197:
                constructionDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 198:
                functionDecl();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            default:
                // Reached only if followSet1 holds a token that no case handles.
                throw new NoViableAltException(LT(1), getFilename());
            }
            match(26);
        }
        prolog_AST = (QueryAstNode)currentAST.root;
        returnAST = prolog_AST;
    }

    /**
     * An empty body yields EMPTYSEQ through optionalExpr; EOF (1) must follow, so any trailing
     * token is a parse error.
     */
    public final void queryBody()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode queryBody_AST = null;
        optionalExpr();
        astFactory.addASTChild(currentAST, returnAST);
        match(1);
        queryBody_AST = (QueryAstNode)currentAST.root;
        returnAST = queryBody_AST;
    }

    /**
     * Parses the module namespace declaration, binds its prefix to the namespace, and returns the
     * Kmodule_namespace node with its text replaced by the namespace string; the prefix, '=' and
     * literal tokens are not kept in the tree.
     */
    public final void moduleDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode moduleDecl_AST = null;
        Token kns = null;
        QueryAstNode kns_AST = null;
        Token qn = null;
        QueryAstNode qn_AST = null;
        Token ns = null;
        QueryAstNode ns_AST = null;
        kns = LT(1);
        kns_AST = (QueryAstNode)astFactory.create(kns);
        match(27);
        qn = LT(1);
        qn_AST = (QueryAstNode)astFactory.create(qn);
        match(28);
        QueryAstNode tmp5_AST = null;
        tmp5_AST = (QueryAstNode)astFactory.create(LT(1));
        match(29);
        ns = LT(1);
        ns_AST = (QueryAstNode)astFactory.create(ns);
        match(30);
        match(26);
        moduleDecl_AST = (QueryAstNode)currentAST.root;

        // Bound here, before libraryModule parses the prolog, so prefixed names in the prolog can
        // use the module prefix.
        contextTracker.bindPrefix(qn_AST.getText(), ns_AST.getText());
        kns_AST.setText(ns_AST.getText());
        moduleDecl_AST = kns_AST;
        currentAST.root = moduleDecl_AST;
        currentAST.child = moduleDecl_AST == null || moduleDecl_AST.firstChild() == null ? moduleDecl_AST : moduleDecl_AST.firstChild();
        currentAST.advanceChildToEnd();
        returnAST = moduleDecl_AST;
    }

    /**
     * Binds the prefix to the string literal in contextTracker and leaves returnAST null; the
     * binding applies to every name resolved after this declaration, not to earlier ones.
     */
    public final void namespaceDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode namespaceDecl_AST = null;
        Token p = null;
        QueryAstNode p_AST = null;
        Token l1 = null;
        QueryAstNode l1_AST = null;
        QueryAstNode tmp7_AST = null;
        tmp7_AST = (QueryAstNode)astFactory.create(LT(1));
        match(184);
        p = LT(1);
        p_AST = (QueryAstNode)astFactory.create(p);
        match(28);
        QueryAstNode tmp8_AST = null;
        tmp8_AST = (QueryAstNode)astFactory.create(LT(1));
        match(29);
        l1 = LT(1);
        l1_AST = (QueryAstNode)astFactory.create(l1);
        match(30);

        contextTracker.bindPrefix(p.getText(), l1.getText());
        returnAST = namespaceDecl_AST;
    }

    /**
     * Kpreserve (195) sets preserveBoundarySpace and Kstrip (196) clears it; no tree is returned,
     * and a later declaration overrides an earlier one.
     */
    public final void xmlSpaceDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode xmlSpaceDecl_AST = null;
        QueryAstNode tmp9_AST = null;
        tmp9_AST = (QueryAstNode)astFactory.create(LT(1));
        match(194);
        switch(LA(1))
        {
        case 195: 
            QueryAstNode tmp10_AST = null;
            tmp10_AST = (QueryAstNode)astFactory.create(LT(1));
            match(195);
            preserveBoundarySpace = true;
            break;

        case 196: 
            QueryAstNode tmp11_AST = null;
            tmp11_AST = (QueryAstNode)astFactory.create(LT(1));
            match(196);
            preserveBoundarySpace = false;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = xmlSpaceDecl_AST;
    }

    /**
     * Accepts either construction mode syntactically, then always throws XQUERY_UNSUPPORTED, so a
     * query containing this declaration does not compile.
     */
    public final void constructionDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode constructionDecl_AST = null;
        QueryAstNode tmp12_AST = null;
        tmp12_AST = (QueryAstNode)astFactory.create(LT(1));
        match(197);
        switch(LA(1))
        {
        case 195:
            QueryAstNode tmp13_AST = null;
            tmp13_AST = (QueryAstNode)astFactory.create(LT(1));
            match(195);
            break;

        case 196:
            QueryAstNode tmp14_AST = null;
            tmp14_AST = (QueryAstNode)astFactory.create(LT(1));
            match(196);
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "Construction declaration in prolog.");
    }

    /**
     * Kdefault_element (37) binds the empty prefix, which resolveQName kind 0 uses for unprefixed
     * names such as element tests and child name tests, and returns null. Token 185 replaces
     * defaultElementNamespace, the kind 2 namespace for function names, and returns its keyword
     * node whose text now holds that namespace.
     */
    public final void defaultNamespaceDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode defaultNamespaceDecl_AST = null;
        Token l2 = null;
        QueryAstNode l2_AST = null;
        Token kd = null;
        QueryAstNode kd_AST = null;
        Token l3 = null;
        QueryAstNode l3_AST = null;
        switch(LA(1))
        {
        case 37:
            QueryAstNode tmp15_AST = null;
            tmp15_AST = (QueryAstNode)astFactory.create(LT(1));
            match(37);
            QueryAstNode tmp16_AST = null;
            tmp16_AST = (QueryAstNode)astFactory.create(LT(1));
            match(36);
            l2 = LT(1);
            l2_AST = (QueryAstNode)astFactory.create(l2);
            match(30);

            contextTracker.bindPrefix("", l2_AST.getText());
            break;

        case 185:
            kd = LT(1);
            kd_AST = (QueryAstNode)astFactory.create(kd);
            match(185);
            QueryAstNode tmp17_AST = null;
            tmp17_AST = (QueryAstNode)astFactory.create(LT(1));
            match(36);
            l3 = LT(1);
            l3_AST = (QueryAstNode)astFactory.create(l3);
            match(30);
            defaultNamespaceDecl_AST = (QueryAstNode)currentAST.root;

            defaultElementNamespace = l3_AST.getText();
            kd_AST.setText(defaultElementNamespace);
            defaultNamespaceDecl_AST = kd_AST;
            currentAST.root = defaultNamespaceDecl_AST;
            currentAST.child = defaultNamespaceDecl_AST == null || defaultNamespaceDecl_AST.firstChild() == null ? defaultNamespaceDecl_AST : defaultNamespaceDecl_AST.firstChild();
            currentAST.advanceChildToEnd();
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = defaultNamespaceDecl_AST;
    }

    /**
     * Returns the Kdefault_collation node with the collation string stored in label; the string
     * token itself is not a child.
     */
    public final void defaultCollationDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode defaultCollationDecl_AST = null;
        Token s = null;
        QueryAstNode s_AST = null;
        QueryAstNode tmp18_AST = null;
        tmp18_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp18_AST);
        match(186);
        s = LT(1);
        s_AST = (QueryAstNode)astFactory.create(s);
        match(30);
        defaultCollationDecl_AST = (QueryAstNode)currentAST.root;

        defaultCollationDecl_AST.label = s_AST.getText();
        defaultCollationDecl_AST = (QueryAstNode)currentAST.root;
        returnAST = defaultCollationDecl_AST;
    }

    /**
     * Returns the base URI keyword node with the URI string stored in label; the string token is
     * not a child.
     */
    public final void baseURIDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode baseURIDecl_AST = null;
        Token s = null;
        QueryAstNode s_AST = null;
        QueryAstNode tmp19_AST = null;
        tmp19_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp19_AST);
        match(33);
        s = LT(1);
        s_AST = (QueryAstNode)astFactory.create(s);
        match(30);
        baseURIDecl_AST = (QueryAstNode)currentAST.root;

        baseURIDecl_AST.label = s_AST.getText();
        baseURIDecl_AST = (QueryAstNode)currentAST.root;
        returnAST = baseURIDecl_AST;
    }

    /**
     * Parses an optional prefix, the namespace literal and an optional location, then always
     * throws XQUERY_UNSUPPORTED. The case labels fall through on purpose: a prefix must be
     * followed by the literal, and a location by the semicolon.
     */
    public final void schemaImport()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode schemaImport_AST = null;
        QueryAstNode tmp20_AST = null;
        tmp20_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, tmp20_AST);
        match(34);
        switch(LA(1))
        {
        case 36:
        case 37:
            schemaPrefix();
            astFactory.addASTChild(currentAST, returnAST);
            // fall through

        case 30:
            QueryAstNode tmp21_AST = null;
            tmp21_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp21_AST);
            match(30);
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        switch(LA(1))
        {
        case 35:
            QueryAstNode tmp22_AST = null;
            tmp22_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp22_AST);
            match(35);
            // fall through

        case 26:
            // Read after the optional location; root is the import keyword node, so the error
            // reports the line of the import.
            schemaImport_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, (new StringBuffer()).append("line ").append(schemaImport_AST.getLine()).append(": schemaImport in prolog").toString());
    }

    /**
     * Parses an optional prefix binding, the target namespace and a location, then compiles the
     * module found there. A repeated namespace and a missing location are errors; the prefix is
     * bound before compilation. The compiled module must declare the same namespace, and its
     * parameters' bindings are copied into the current variable scope. returnAST is left null, so
     * prolog attaches nothing.
     */
    public final void moduleImport()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode moduleImport_AST = null;
        Token kim = null;
        QueryAstNode kim_AST = null;
        Token qn = null;
        QueryAstNode qn_AST = null;
        Token ns = null;
        QueryAstNode ns_AST = null;
        Token loc = null;
        QueryAstNode loc_AST = null;
        kim = LT(1);
        kim_AST = (QueryAstNode)astFactory.create(kim);
        match(38);
        switch(LA(1))
        {
        case 30:
            break;

        case 36:
            QueryAstNode tmp23_AST = null;
            tmp23_AST = (QueryAstNode)astFactory.create(LT(1));
            match(36);
            qn = LT(1);
            qn_AST = (QueryAstNode)astFactory.create(qn);
            match(28);
            QueryAstNode tmp24_AST = null;
            tmp24_AST = (QueryAstNode)astFactory.create(LT(1));
            match(29);
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        ns = LT(1);
        ns_AST = (QueryAstNode)astFactory.create(ns);
        match(30);
        switch(LA(1))
        {
        case 26:
            break;

        case 35:
            loc = LT(1);
            loc_AST = (QueryAstNode)astFactory.create(loc);
            match(35);
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        String namespace = ns_AST.getText();
        if(importedModules.containsKey(namespace))
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, (new StringBuffer()).append("duplicate module import, line ").append(kim_AST.getLine()).toString());
        if(qn_AST != null)
            contextTracker.bindPrefix(qn_AST.getText(), namespace);
        if(loc_AST == null)
            throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, (new StringBuffer()).append("module import without a location specification, line ").append(kim_AST.getLine()).toString());
        // Compile the imported module, then restore the resolver's current import.
        ModuleImportResolver.ModuleImport backup = moduleResolver.getCurrentImport();
        // resolveImport returns the module text for the namespace and location, and compile
        // receives the same resolver and the location.
        String query = moduleResolver.resolveImport(namespace, loc_AST.getText());
        XQueryFunctionModule module = QueryCompiler.compile(query, moduleResolver, loc_AST.getText());
        // The compiled module's own namespace must equal the one named in the import; a mismatch
        // reports both and the import line.
        if(!namespace.equals(module.getModuleNamespace()))
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, (new StringBuffer()).append("module import with wrong namespace declared, was: ").append(namespace).append(" expected (from module): ").append(module.getModuleNamespace()).append(" at line ").append(kim_AST.getLine()).toString());
        importedModules.put(namespace, module);
        // Each parameter pair holds a NameBinding as its first element; copying it into the
        // current scope lets the importing query refer to the module's variables by name.
        for(Pair varPair : module.getParameters())
            variables.copyVariable((NameBinding)varPair.first);

        // Puts back the import that was current before compiling, so hasImport and
        // getCurrentImport again describe the module being parsed here.
        moduleResolver.setCurrentImport(backup);
        returnAST = moduleImport_AST;
    }

    /**
     * Built from the same three parts as contextItemName, POSITION_VAR and sizeName respectively.
     */
    public static final ExpandedName ANON_VARIABLE = new ExpandedName("", "", "%$");

    public static final ExpandedName POSITION_PARM = new ExpandedName("", "", "%position");

    public static final ExpandedName SIZE_PARM = new ExpandedName("", "", "%size");
    /**
     * Parses a prolog variable: the root is the Kdefine_variable node, with either the initializer
     * expression or an Kexternal node as child. The variable is declared in the current scope
     * before the initializer is parsed, so a reference to it inside the initializer resolves to
     * this binding. A declared type is parsed but not attached.
     */
    public final void varDeclaration() throws RecognitionException, TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode varDefn_AST = null;
        QueryAstNode q_AST = null;
        Token  ext = null;
        QueryAstNode ext_AST = null;
        
        QueryAstNode tmp25_AST = null;
        tmp25_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp25_AST);
        match(39);
        bindVar();
        // The BINDVAR node from bindVar is only read for its text and is not attached to the tree.
        q_AST = (QueryAstNode)returnAST;
        {
        switch ( LA(1)) {
        case 71:
        {
            typeDeclaration();
            break;
        }
        case 40:
        case 41:
        {
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        varDefn_AST = (QueryAstNode)currentAST.root;
        
        // The root carries the resolved name in qname and the new binding in leftExpr.
        varDefn_AST.qname = resolveName(q_AST.getText());
        varDefn_AST.leftExpr = variables.declareVariable(varDefn_AST.qname,false,true);
        
        {
        switch ( LA(1)) {
        case 40:
        {
            match(40);
            exprSequence();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        case 41:
        {
            ext = LT(1);
            ext_AST = (QueryAstNode)astFactory.create(ext);
            astFactory.addASTChild(currentAST, ext_AST);
            match(41);
            // mutate that token in the AST:
            ext_AST.qname = resolveQName(q_AST.getText(), 3);
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        varDefn_AST = (QueryAstNode)currentAST.root;
        
        returnAST = varDefn_AST;
    }
    
    /**
     * Adds the validation token (42, 43 or 44) as a tree of its own, so prolog keeps it as a
     * sibling among the declarations.
     */
    public final void validationMode() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode validationDecl_AST = null;
        
        switch ( LA(1)) {
        case 42:
        {
            QueryAstNode tmp27_AST = null;
            tmp27_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp27_AST);
            match(42);
            validationDecl_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 43:
        {
            QueryAstNode tmp28_AST = null;
            tmp28_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp28_AST);
            match(43);
            validationDecl_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 44:
        {
            QueryAstNode tmp29_AST = null;
            tmp29_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp29_AST);
            match(44);
            validationDecl_AST = (QueryAstNode)currentAST.root;
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        returnAST = validationDecl_AST;
    }
    
    /**
     * Pushes the option name, resolved with kind 0, and its literal onto staticContext; no tree is
     * returned. Unlike parseLetExpr, nothing restores these settings, so they hold for the rest of
     * the module.
     */
    public final void optionDecl() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode optionDecl_AST = null;
        Token  s = null;
        QueryAstNode s_AST = null;
        Token  val = null;
        QueryAstNode val_AST = null;
        
        QueryAstNode tmp30_AST = null;
        tmp30_AST = (QueryAstNode)astFactory.create(LT(1));
        match(32);
        s = LT(1);
        s_AST = (QueryAstNode)astFactory.create(s);
        match(28);
        val = LT(1);
        val_AST = (QueryAstNode)astFactory.create(val);
        match(30);
        staticContext.pushSetting( resolveQName(s_AST.getText(), 0), val_AST.getText());
        returnAST = optionDecl_AST;
    }
    
    /**
     * Parses a function definition. A scope is pushed before the parameter list so parameters are
     * declared in it and visible in the body, and it is popped on both branches. An external
     * function yields a null tree, so prolog attaches nothing for it; a function with a body
     * returns Kdefine_function with children PARAMLIST and body, and qname resolved with kind 2. A
     * return type after KfuncAs (199) is parsed but dropped.
     */
    public final void functionDecl() throws RecognitionException, TokenStreamException {
        //adds qname
        {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode functionDefn_AST = null;
        Token  q = null;
        QueryAstNode q_AST = null;
        QueryAstNode p_AST = null;
        QueryAstNode e_AST = null;
        
        QueryAstNode tmp31_AST = null;
        tmp31_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp31_AST);
        match(198);
        q = LT(1);
        q_AST = (QueryAstNode)astFactory.create(q);
        match(146);
        variables.pushScope();
        paramList();
        p_AST = (QueryAstNode)returnAST;
        astFactory.addASTChild(currentAST, returnAST);
        {
        // The lookahead after the parameters is KfuncAs with a return type, the token 60 alone, or
        // directly Kexternal or the body's LBRACE.
        switch ( LA(1)) {
        case 199:
        {
            match(199);
            sequenceType();
            break;
        }
        case 60:
        {
            match(60);
            break;
        }
        case 41:
        case 46:
        {
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        {
        switch ( LA(1)) {
        case 41:
        {
            QueryAstNode tmp34_AST = null;
            tmp34_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp34_AST);
            match(41);
            functionDefn_AST = (QueryAstNode)currentAST.root;
            // Setting root to null discards the keyword and PARAMLIST built so far, so an external
            // function leaves no tree.
            functionDefn_AST=null;currentAST.root=functionDefn_AST;
            variables.popScope();
            currentAST.child= functionDefn_AST!=null &&functionDefn_AST.firstChild()!=null ?
            functionDefn_AST.firstChild() : functionDefn_AST;currentAST.advanceChildToEnd();
            break;
        }
        case 46:
        {
            parenExpr();
            e_AST = (QueryAstNode)returnAST;
            astFactory.addASTChild(currentAST, returnAST);
            functionDefn_AST = (QueryAstNode)currentAST.root;
            String name = q_AST.getText();
            // Resolved with kind 2 after the body, under namespace bindings that this rule leaves
            // unchanged.
            functionDefn_AST.qname = resolveQName(name,2);
            variables.popScope();
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        functionDefn_AST = (QueryAstNode)currentAST.root;
        returnAST = functionDefn_AST;
        }
    }
    
    /**
     * Reached only from schemaImport, which always throws afterwards; the prefix tokens are kept
     * as siblings.
     */
    public final void schemaPrefix() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode schemaPrefix_AST = null;
        
        switch ( LA(1)) {
        case 36:
        {
            QueryAstNode tmp35_AST = null;
            tmp35_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp35_AST);
            match(36);
            QueryAstNode tmp36_AST = null;
            tmp36_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp36_AST);
            match(28);
            QueryAstNode tmp37_AST = null;
            tmp37_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp37_AST);
            match(29);
            schemaPrefix_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 37:
        {
            QueryAstNode tmp38_AST = null;
            tmp38_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp38_AST);
            match(37);
            QueryAstNode tmp39_AST = null;
            tmp39_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp39_AST);
            match(36);
            QueryAstNode tmp40_AST = null;
            tmp40_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp40_AST);
            match(29);
            schemaPrefix_AST = (QueryAstNode)currentAST.root;
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        returnAST = schemaPrefix_AST;
    }
    
    /** sameTree, under the names the optimizers use. */
    public static boolean sameStructure(QueryAstNode left, QueryAstNode right) {
        return sameTree(left, right);
    }

    /**
     * Same delegation to sameTree as sameStructure.
     */
    public static boolean nodesEqual(QueryAstNode left, QueryAstNode right) {
        return sameTree(left, right);
    }

    /**
     * The name of a bound variable (the lexer's VARIABLE token after "$", "for $", "let $" ...),
     * left in returnAST; the caller decides whether to attach it.
     */
    public final void qName() throws RecognitionException, TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode qName_AST = null;

        QueryAstNode name_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, name_AST);
        match(133);
        qName_AST = (QueryAstNode)currentAST.root;
        returnAST = qName_AST;
    }

    /*
     * Rules, helpers and token sets that some rules use under other names than the ones they are
     * written under.
     */
    private void attachReturn(QueryAstNode clauses, QueryAstNode returnExpr) {
        appendToLast(clauses, returnExpr);
    }

    private QueryAstNode appendNode(QueryAstNode top, QueryAstNode expr) {
        return appendOperand(top, expr);
    }

    private QueryAstNode appendToSequence(QueryAstNode top, QueryAstNode expr) {
        return appendOperand(top, expr);
    }

    /**
     * Entry used by validateExpr; leaves exprSequence's result in returnAST.
     */
    public final void expr() throws RecognitionException, TokenStreamException {
        exprSequence();
    }

    /**
     * A step with its predicates, as parsePathStep reads each later step; a reverse axis step
     * (parent, ancestor, ancestor-or-self, preceding, preceding-sibling) is a step from the context
     * item (25, or the context item variable in scope), so its predicates count along its axis and
     * its nodes come in document order.
     */
    public final void stepExpr() throws RecognitionException, TokenStreamException {
        if (LA(1) >= 121 && LA(1) <= 123 || LA(1) >= 126 && LA(1) <= 127) {
            NameBinding symbol = variables.findVariable(contextItemName);
            // With no context item in scope the reverse step starts from CONTEXT_ACCESS (25) and
            // top.leftExpr stays null; otherwise it starts from a VARIABLE reference named %$
            // bound to that item.
            QueryAstNode top = (QueryAstNode) (symbol == null ? astFactory.create(25) : astFactory.create(133, "%$"));
            top.leftExpr = symbol;
            parsePathStep(top);
        } else {
            // Every other step goes to parsePredicates without a context wrapper.
            parsePredicates();
        }
    }

    /**
     * Token 107 (EXT_KEY) starts an extension expression, which parseLetExpr parses.
     */
    public final void extensionExpr() throws RecognitionException, TokenStreamException {
        parseLetExpr();
    }

    /**
     * Used by validateExpr for its type name.
     */
    public final void validateTypeName() throws RecognitionException, TokenStreamException {
        typeName();
    }

    public final void validateMode() throws RecognitionException, TokenStreamException {
        validateSchemaMode();
    }

    public final void validateContext() throws RecognitionException, TokenStreamException {
        schemaContext();
    }

    public final void parsePathSuffix(QueryAstNode top) throws RecognitionException, TokenStreamException {
        parseSlashStep(top);
    }

    /**
     * Sources of the three BitSets further down; each call builds a fresh array with the same data
     * as comparisonOps, followSet3 and exprStartTokens, so those fields do not depend on the order
     * in which static fields are initialised.
     */
    private static long[] comparisonOperatorTokenData() {
        return comparisonOpsBits();
    }

    private static long[] slashStepStartTokenData() {
        return followSet3Bits();
    }

    private static long[] slashFollowTokenData() {
        return exprStartTokensBits();
    }

    public final void bindVar() throws RecognitionException, TokenStreamException {
        /*
             bindVar takes the variable token and retypes it;
             the caller resolves and binds the variable.
        */
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode bindVar_AST = null;
        
        QueryAstNode tmp41_AST = null;
        tmp41_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, tmp41_AST);
        match(133);
        bindVar_AST = (QueryAstNode)currentAST.root;
        
        // BINDVAR (12) marks a declaring occurrence, so the name does not count as a VARIABLE
        // (133) reference for collectVarRefs or sameTree.
        bindVar_AST.setType(12);
        bindVar_AST = (QueryAstNode)currentAST.root;
        
        returnAST = bindVar_AST;
    }
    
    /**
     * Returns Kas (71) with the sequence type as its only child; callers read type details from
     * firstChild(), which is the ITEM node sequenceType built.
     */
    public final void typeDeclaration() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode typeDeclaration_AST = null;
        
        QueryAstNode tmp42_AST = null;
        tmp42_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp42_AST);
        match(71);
        sequenceType();
        astFactory.addASTChild(currentAST, returnAST);
        typeDeclaration_AST = (QueryAstNode)currentAST.root;
        returnAST = typeDeclaration_AST;
    }
    
    /**
     * The first comma becomes the root and later operands are added to it directly, giving one
     * flat COMMA node: 'a, b, c' is COMMA(a, b, c). Without a comma the single expression is
     * returned as is. The second case list names the tokens that may follow an expression;
     * anything else is a parse error.
     */
    public final void exprSequence() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode expr_AST = null;
        
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        {
        switch ( LA(1)) {
        case 45:
        {
            QueryAstNode tmp43_AST = null;
            tmp43_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, tmp43_AST);
            match(45);
            exprSingle();
            astFactory.addASTChild(currentAST, returnAST);
            {
            _loop103:
            do {
                if ((LA(1)==45)) {
                    match(45);
                    exprSingle();
                    astFactory.addASTChild(currentAST, returnAST);
                }
                else {
                    break _loop103;
                }
                
            } while (true);
            }
            expr_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 1:
        case 26:
        case 47:
        case 60:
        case 74:
        case 112:
        {
            expr_AST = (QueryAstNode)currentAST.root;
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        returnAST = expr_AST;
    }
    
    /**
     * Before RBRACE, RPAR or EOF the expression is absent and an EMPTYSEQ (4) node with text "()"
     * stands for it, so callers always get a non-null tree.
     */
    public final void optionalExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode maybeExprSequence_AST = null;
        
        switch ( LA(1)) {
        case 1:
        case 47:
        case 60:
        {
            maybeExprSequence_AST = (QueryAstNode)currentAST.root;
            maybeExprSequence_AST = (QueryAstNode)astFactory.create(4,"()");
            currentAST.root = maybeExprSequence_AST;
            currentAST.child = maybeExprSequence_AST!=null &&maybeExprSequence_AST.firstChild()!=null ?
            maybeExprSequence_AST.firstChild() : maybeExprSequence_AST;
            currentAST.advanceChildToEnd();
            maybeExprSequence_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 13:
        case 28:
        case 30:
        case 48:
        case 50:
        case 52:
        case 59:
        case 65:
        case 66:
        case 68:
        case 72:
        case 97:
        case 98:
        case 99:
        case 107:
        case 109:
        case 110:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
        case 132:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 146:
        case 147:
        case 162:
        case 165:
        case 168:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 190:
        case 191:
        case 193:
        {
            exprSequence();
            astFactory.addASTChild(currentAST, returnAST);
            maybeExprSequence_AST = (QueryAstNode)currentAST.root;
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        returnAST = maybeExprSequence_AST;
    }
    
    /**
     * Dispatches on the first token: for, let, some and every go through scopedExpr for a fresh
     * variable scope; typeswitch and if have their own rules; everything else starts the operator
     * chain at orExpr.
     */
    public final void exprSingle() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode exprSingle_AST = null;
        
        switch ( LA(1)) {
        case 48:
        case 52:
        case 65:
        case 66:
        {
            scopedExpr();
            astFactory.addASTChild(currentAST, returnAST);
            exprSingle_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 68:
        {
            typeswitchExpr();
            astFactory.addASTChild(currentAST, returnAST);
            exprSingle_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 72:
        {
            ifExpr();
            astFactory.addASTChild(currentAST, returnAST);
            exprSingle_AST = (QueryAstNode)currentAST.root;
            break;
        }
        case 13:
        case 28:
        case 30:
        case 50:
        case 59:
        case 97:
        case 98:
        case 99:
        case 107:
        case 109:
        case 110:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
        case 132:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 146:
        case 147:
        case 162:
        case 165:
        case 168:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 190:
        case 191:
        case 193:
        {
            orExpr();
            astFactory.addASTChild(currentAST, returnAST);
            exprSingle_AST = (QueryAstNode)currentAST.root;
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        returnAST = exprSingle_AST;
    }
    
    /**
     * Braced expression: LBRACE, a non-empty sequence, RBRACE; the braces leave no nodes, so '{}'
     * is a parse error here.
     */
    public final void parenExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode enclosedExpr_AST = null;
        
        match(46);
        exprSequence();
        astFactory.addASTChild(currentAST, returnAST);
        match(47);
        enclosedExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = enclosedExpr_AST;
    }
    
    /* This rule is for name-scoped expressions only:
    	the variables bound inside live in their own scope.
    */
    public final void scopedExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode scopeExpr_AST = null;
        
        // Variables bound by the clauses are declared in this scope and removed at popScope, after
        // the return or satisfies expression is parsed, so references there resolve but references
        // after the whole expression do not.
        variables.pushScope();
        
        {
        switch ( LA(1)) {
        case 48:
        case 52:
        {
            flworExpr();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        case 65:
        {
            someExpr();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        case 66:
        {
            everyExpr();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        
        variables.popScope();
        scopeExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = scopeExpr_AST;
    }
    
    /**
     * Builds a FLWOR tree. Without order by, the clause chain is the result and the return
     * expression hangs below its last clause. With order by, the order node becomes the root: its
     * first child is the chain of clauses whose variables the sort needs, ending in a
     * TUPLE_BINDER; then come the order specs; last comes either the return expression or the
     * pruned clauses with the return below them.
     */
    public final void flworExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode flworExpr_AST = null;
        QueryAstNode fe_AST = null;
        QueryAstNode le_AST = null;
        QueryAstNode oe_AST = null;
        QueryAstNode re_AST = null;
        QueryAstNode expr = null; //scope over fe_AST and le_AST
        
        {
        switch ( LA(1)) {
        case 48:
        {
            forExpr();
            fe_AST = (QueryAstNode)returnAST;
            expr = fe_AST;
            break;
        }
        case 52:
        {
            letExpr();
            le_AST = (QueryAstNode)returnAST;
            expr = le_AST;
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        {
        switch ( LA(1)) {
        case 54:
        case 55:
        {
            orderExpr();
            oe_AST = (QueryAstNode)returnAST;
            break;
        }
        case 64:
        {
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        // The clause rules have already declared their variables in the scope pushed by
        // scopedExpr, so the return expression sees them.
        returnExpr();
        re_AST = (QueryAstNode)returnAST;
        flworExpr_AST = (QueryAstNode)currentAST.root;
        
        if ( oe_AST==null ) {
            attachReturn( expr, re_AST );
            flworExpr_AST = expr;
        }
        else {
            // With an order clause, the order node becomes the root and
            // the binder vars that are not used are pruned:
            
            // (1) compute binder vars from the clauses;
            ArrayList vars = collectOrderVars(expr, null);
            // (2) collect the vars used in the order clause and the clauses;
            ArrayList orderVars = collectVarRefs(oe_AST, null);
            orderVars = collectVarRefs(expr, orderVars);
            // (3) prune unused vars:
            vars.retainAll(orderVars);
            // For 'for $a in X for $b in Y order by $a return $b', with both variables referenced,
            // vars is [$a, $b], retainAll keeps [$a], and the $b clause moves out of the ordered
            // chain into unused, which is then placed after the order specs with the return below
            // it.
            QueryAstNode unused = null;
            unused = pruneUnused( expr, vars );
            // (4) put list of used binder vars in the orderby clause:
            vars = collectOrderVars(expr, null);
            oe_AST.setBinderVars(vars);
            // insertFirstChild puts the clause chain before the order specs already under the
            // node, and addChild puts the return part after them.
            oe_AST.insertFirstChild(expr);
            if ( unused!=null ) {
                attachReturn( unused, re_AST );
                oe_AST.addChild(unused);
            } else
                oe_AST.addChild(re_AST);
            flworExpr_AST = oe_AST;
        }
        currentAST.root = flworExpr_AST;
        currentAST.child = flworExpr_AST!=null &&flworExpr_AST.firstChild()!=null ?
        flworExpr_AST.firstChild() : flworExpr_AST;
        currentAST.advanceChildToEnd();
        returnAST = flworExpr_AST;
    }
    
    /**
     * Parses 'some $v in E' and its continuation. The variable is declared after its input
     * expression, so the input cannot refer to it, and before the continuation, so the satisfies
     * expression and later bindings can. A type declaration's qname, variant and opcode are copied
     * onto the Ksome node.
     */
    public final void someExpr() throws RecognitionException, TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode someExpr_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;
        
        QueryAstNode tmp47_AST = null;
        tmp47_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp47_AST);
        match(65);
        bindVar();
        q_AST = (QueryAstNode)returnAST;
        {
        switch ( LA(1)) {
        case 71:
        {
            typeDeclaration();
            t_AST = (QueryAstNode)returnAST;
            break;
        }
        case 51:
        {
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        match(51);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        someExpr_AST = (QueryAstNode)currentAST.root;
        String v = q_AST.getText();
        someExpr_AST.leftExpr = variables.declareVariable(resolveName(v),true) ;
        
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            someExpr_AST.qname = item.qname;
            someExpr_AST.variant = item.variant;
            someExpr_AST.opcode = item.opcode;
        }
        {
        switch ( LA(1)) {
        case 45:
        {
            someSign();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        case 67:
        {
            satisfiesExpr();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        someExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = someExpr_AST;
    }
    
    /**
     * Mirror of someExpr for 'every': the same order of declaration, the same copying of a
     * declared type, and everySign for comma continuations.
     */
    public final void everyExpr() throws RecognitionException, TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode everyExpr_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;
        
        QueryAstNode tmp49_AST = null;
        tmp49_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp49_AST);
        match(66);
        bindVar();
        q_AST = (QueryAstNode)returnAST;
        {
        switch ( LA(1)) {
        case 71:
        {
            typeDeclaration();
            t_AST = (QueryAstNode)returnAST;
            break;
        }
        case 51:
        {
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        match(51);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        everyExpr_AST = (QueryAstNode)currentAST.root;
        String v = q_AST.getText();
        everyExpr_AST.leftExpr = variables.declareVariable(resolveName(v),true) ;
        
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            everyExpr_AST.qname = item.qname;
            everyExpr_AST.variant = item.variant;
            everyExpr_AST.opcode = item.opcode;
        }
        {
        switch ( LA(1)) {
        case 45:
        {
            everySign();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        case 67:
        {
            satisfiesExpr();
            astFactory.addASTChild(currentAST, returnAST);
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        everyExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = everyExpr_AST;
    }
    
    /**
     * Root Ktypeswitch with children: the operand, one or more case clauses, then the default
     * return expression. The optional default variable is bound on the root's leftExpr, inside the
     * scope pushed here and after the case clauses, each of which has its own scope, so only the
     * default branch sees it.
     */
    public final void typeswitchExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode typeswitchExpr_AST = null;
        QueryAstNode q_AST = null;
        
        variables.pushScope();
        QueryAstNode tmp51_AST = null;
        tmp51_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp51_AST);
        match(68);
        exprSequence();
        astFactory.addASTChild(currentAST, returnAST);
        match(60);
        {
        // At least one case clause is required; _cnt78 counts them and a missing one is a parse
        // error.
        int _cnt78=0;
        _loop78:
        do {
            if ((LA(1)==70)) {
                caseClause();
                astFactory.addASTChild(currentAST, returnAST);
            }
            else {
                if ( _cnt78>=1 ) { break _loop78; } else {throw new NoViableAltException(LT(1), getFilename());}
            }
            
            _cnt78++;
        } while (true);
        }
        match(69);
        {
        switch ( LA(1)) {
        case 50:
        {
            match(50);
            bindVar();
            q_AST = (QueryAstNode)returnAST;
            typeswitchExpr_AST = (QueryAstNode)currentAST.root;
            
            String v = q_AST.getText();
            typeswitchExpr_AST.leftExpr = variables.declareVariable(resolveName(v),false) ;
            break;
        }
        case 64:
        {
            break;
        }
        default:
        {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        }
        match(64);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        typeswitchExpr_AST = (QueryAstNode)currentAST.root;
        // The namespace scope is stored on the root after the whole expression has been parsed.
        typeswitchExpr_AST.scope = contextTracker.getScope();
        variables.popScope();
        typeswitchExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = typeswitchExpr_AST;
    }
    
    /**
     * Kif root with condition, then-branch and else-branch as its three children; token 60 must
     * follow the condition, and each branch's extent is fixed by Kthen and Kelse.
     */
    public final void ifExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode ifExpr_AST = null;
        
        QueryAstNode tmp56_AST = null;
        tmp56_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp56_AST);
        match(72);
        exprSequence();
        astFactory.addASTChild(currentAST, returnAST);
        match(60);
        match(73);
        exprSequence();
        astFactory.addASTChild(currentAST, returnAST);
        match(74);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        ifExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = ifExpr_AST;
    }
    
    /**
     * Each further 'or' becomes the new root over the tree built so far, so 'a or b or c' is
     * or(or(a, b), c); 'and' binds tighter because andExpr parses the operands.
     */
    public final void orExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode orExpr_AST = null;
        
        andExpr();
        astFactory.addASTChild(currentAST, returnAST);
        {
        _loop84:
        do {
            if ((LA(1)==75)) {
                QueryAstNode tmp60_AST = null;
                tmp60_AST = (QueryAstNode)astFactory.create(LT(1));
                astFactory.makeASTRoot(currentAST, tmp60_AST);
                match(75);
                andExpr();
                astFactory.addASTChild(currentAST, returnAST);
            }
            else {
                break _loop84;
            }
            
        } while (true);
        }
        orExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = orExpr_AST;
    }

    /**
     * Root Kfor with its input expression as first child and the next clause, if any, after it.
     * leftExpr is the loop variable and rightExpr the positional 'at' variable; both are declared
     * after the input is parsed and before the next clause, so the input cannot see them but later
     * clauses, order specs and the return can.
     */
    public final void forExpr() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode forExpr_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;
        QueryAstNode p_AST = null;

        QueryAstNode forKeyword_AST = null;
        forKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, forKeyword_AST);
        match(48);
        qName();
        q_AST = (QueryAstNode) returnAST;
        // A type declaration with Kas (71) may come before 'at' (49) or 'in' (51).
        switch (LA(1)) {
            case 49:
            case 51:
                break;

            case 71:
                typeDeclaration();
                t_AST = (QueryAstNode) returnAST;
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        switch (LA(1)) {
            case 49:
                match(49);
                match(50);
                qName();
                p_AST = (QueryAstNode) returnAST;
                break;

            case 51:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        match(51);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        forExpr_AST = (QueryAstNode) currentAST.root;
        ExpandedName qn = resolveName(q_AST.getText());
        forExpr_AST.leftExpr = variables.declareVariable(qn, true);
        if (p_AST != null)
            forExpr_AST.rightExpr = variables.declareVariable(resolveName(p_AST
                    .getText()), true);
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            forExpr_AST.qname = item.qname;
            forExpr_AST.variant = item.variant;
            forExpr_AST.opcode = item.opcode;
        }
        // A comma continues with forSign; for, let and where start another clause below this one;
        // stable, order by and return end the chain, which flworExpr completes.
        switch (LA(1)) {
            case 45:
                forSign();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 48:
                forExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 52:
                letExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 53:
                whereExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 54:
            case 55:
            case 64:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        forExpr_AST = (QueryAstNode) currentAST.root;

        returnAST = forExpr_AST;
    }

    /**
     * Like forExpr for 'let $v := E', without a positional variable; declareVariable's second
     * argument is false here where the for rules pass true. The variable is declared after E and
     * before the next clause.
     */
    public final void letExpr() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode letExpr_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;

        QueryAstNode letKeyword_AST = null;
        letKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, letKeyword_AST);
        match(52);
        qName();
        q_AST = (QueryAstNode) returnAST;
        switch (LA(1)) {
            case 40:
                break;

            case 71:
                typeDeclaration();
                t_AST = (QueryAstNode) returnAST;
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        match(40);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        letExpr_AST = (QueryAstNode) currentAST.root;
        letExpr_AST.leftExpr = variables.declareVariable(resolveName(q_AST
                .getText()), false);
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            letExpr_AST.qname = item.qname;
            letExpr_AST.variant = item.variant;
            letExpr_AST.opcode = item.opcode;
        }
        switch (LA(1)) {
            case 45:
                letSign();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 48:
                forExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 52:
                letExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 53:
                whereExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 54:
            case 55:
            case 64:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        letExpr_AST = (QueryAstNode) currentAST.root;

        returnAST = letExpr_AST;
    }

    /**
     * Kstable (54) sets deferred on its node; then the node is retyped to Korder_by (55), so
     * 'stable order by' and 'order by' share one type and differ only in deferred. Each
     * comma-separated spec becomes a child of the node.
     */
    public final void orderExpr() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode orderExpr_AST = null;
        Token ks = null;
        QueryAstNode ks_AST = null;
        QueryAstNode s_AST = null;
        QueryAstNode s2_AST = null;

        switch (LA(1)) {
            case 54:
                ks = LT(1);
                ks_AST = (QueryAstNode) astFactory.create(ks);
                astFactory.makeASTRoot(currentAST, ks_AST);
                match(54);
                ks_AST.deferred = true;
                break;
            case 55:
                QueryAstNode orderKeyword_AST = null;
                orderKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
                astFactory.makeASTRoot(currentAST, orderKeyword_AST);
                match(55);
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        orderSpec();
        s_AST = (QueryAstNode) returnAST;
        astFactory.addASTChild(currentAST, returnAST);
        do {
            if (LA(1) != 45)
                break;
            match(45);
            orderSpec();
            s2_AST = (QueryAstNode) returnAST;
            astFactory.addASTChild(currentAST, returnAST);
        } while (true);
        orderExpr_AST = (QueryAstNode) currentAST.root;
        orderExpr_AST.setType(55);
        orderExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = orderExpr_AST;
    }

    /**
     * Consumes Kreturn and marks the expression's root as resolved; flworExpr reads the result
     * from returnAST and attaches it itself.
     */
    public final void returnExpr() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode returnExpr_AST = null;
        QueryAstNode c_AST = null;

        match(64);
        exprSingle();
        c_AST = (QueryAstNode) returnAST;
        astFactory.addASTChild(currentAST, returnAST);
        c_AST.resolved = true;
        returnExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = returnExpr_AST;
    }

    /**
     * Continuation after a comma in a for clause: the COMMA token becomes the root and is retyped
     * to Kfor (48), with leftExpr and rightExpr set as forExpr sets them, so collectOrderVars and
     * pruneUnused treat it as an ordinary for clause. 'for $a in X, $b in Y' becomes Kfor(X,
     * Kfor(Y)) with $a and $b on the two nodes.
     */
    public final void forSign() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode forSign_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;
        QueryAstNode p_AST = null;
        NameBinding var = null;
        NameBinding positionalVar = null;

        QueryAstNode forToken_AST = null;
        forToken_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, forToken_AST);
        match(45);
        match(50);
        qName();
        q_AST = (QueryAstNode) returnAST;
        switch (LA(1)) {
            case 49:
            case 51:
                break;

            case 71:
                typeDeclaration();
                t_AST = (QueryAstNode) returnAST;
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        switch (LA(1)) {
            case 49:
                match(49);
                match(50);
                qName();
                p_AST = (QueryAstNode) returnAST;
                break;

            case 51:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        match(51);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        forSign_AST = (QueryAstNode) currentAST.root;
        // The bindings are declared here, before the following clauses are parsed so that those
        // can use them, and stored on the node only after them.
        var = variables.declareVariable(resolveName(q_AST.getText()), true);
        if (p_AST != null)
            positionalVar = variables.declareVariable(resolveName(p_AST.getText()), true);
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            forSign_AST.qname = item.qname;
            forSign_AST.variant = item.variant;
            forSign_AST.opcode = item.opcode;
        }
        switch (LA(1)) {
            case 45:
                forSign();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 48:
                forExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 52:
                letExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 53:
                whereExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 54:
            case 55:
            case 64:
                break;
            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        forSign_AST = (QueryAstNode) currentAST.root;
        forSign_AST.setType(48);
        forSign_AST.leftExpr = var;
        forSign_AST.rightExpr = positionalVar;
        forSign_AST = (QueryAstNode) currentAST.root;
        
        returnAST = forSign_AST;
    }

    /**
     * Kwhere root with its condition as the only child; no continuation is parsed here, so a where
     * clause ends the chain.
     */
    public final void whereExpr() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode whereExpr_AST = null;

        QueryAstNode whereKeyword_AST = null;
        whereKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, whereKeyword_AST);
        match(53);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        whereExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = whereExpr_AST;
    }

    /**
     * Comma continuation of a let clause, retyped to Klet (52) with its variable on leftExpr,
     * declared before the following clauses are parsed.
     */
    public final void letSign() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode letSign_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;
        NameBinding var = null;

        QueryAstNode letToken_AST = null;
        letToken_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, letToken_AST);
        match(45);
        match(50);
        qName();
        q_AST = (QueryAstNode) returnAST;
        switch (LA(1)) {
            case 40:
                break;

            case 71:
                typeDeclaration();
                t_AST = (QueryAstNode) returnAST;
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        match(40);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        letSign_AST = (QueryAstNode) currentAST.root;
        var = variables.declareVariable(resolveName(q_AST.getText()), false);
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            letSign_AST.qname = item.qname;
            letSign_AST.variant = item.variant;
            letSign_AST.opcode = item.opcode;
        }
        switch (LA(1)) {
            case 45:
                letSign();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 48:
                forExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 52:
                letExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 53:
                whereExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;
            case 54:
            case 55:
            case 64:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        letSign_AST = (QueryAstNode) currentAST.root;
        letSign_AST.setType(52);
        letSign_AST.leftExpr = var;
        letSign_AST = (QueryAstNode) currentAST.root;

        returnAST = letSign_AST;
    }

    /**
     * Wraps the key expression in an ORDER_SPEC (23) node, then reads up to three modifiers in
     * fixed order. Kascending sets enabled true and Kdescending false; Kascending_if (58) with a
     * parenthesised expression adds that expression as a second child; Kempty_greatest sets
     * ordered true and Kempty_least false. Fields stay unset when a modifier is absent, and a
     * collation always throws.
     */
    public final void orderSpec() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode orderSpec_AST = null;
        QueryAstNode es_AST = null;
        QueryAstNode ascmod_AST = null;

        exprSingle();
        es_AST = (QueryAstNode) returnAST;
        orderSpec_AST = (QueryAstNode) currentAST.root;
        orderSpec_AST = (QueryAstNode) astFactory.make(new ASTArray(2).add(
                (QueryAstNode) astFactory.create(23)).add(es_AST));
        currentAST.root = orderSpec_AST;
        currentAST.child = orderSpec_AST != null
                && orderSpec_AST.firstChild() != null ? orderSpec_AST
                .firstChild() : orderSpec_AST;
        currentAST.advanceChildToEnd();

        switch (LA(1)) {

            case 56:
                match(56);
                orderSpec_AST = (QueryAstNode) currentAST.root;
                orderSpec_AST.enabled = true;
                break;

            case 57:
                match(57);
                orderSpec_AST = (QueryAstNode) currentAST.root;
                orderSpec_AST.enabled = false;
                break;

            case 58:
                QueryAstNode emptyKeyword_AST = null;
                emptyKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
                match(58);
                match(59);
                exprSingle();
                ascmod_AST = (QueryAstNode) returnAST;
                match(60);
                orderSpec_AST = (QueryAstNode) currentAST.root;
                orderSpec_AST.addChild(ascmod_AST);
                break;

            case 45:
            case 61:
            case 62:
            case 63:
            case 64:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        switch (LA(1)) {

            case 61:
                match(61);
                orderSpec_AST = (QueryAstNode) currentAST.root;
                orderSpec_AST.ordered = true;
                break;

            case 62:
                match(62);
                orderSpec_AST = (QueryAstNode) currentAST.root;
                orderSpec_AST.ordered = false;
                break;

            case 45:
            case 63:
            case 64:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        switch (LA(1)) {

            case 63:
                match(63);
                QueryAstNode collationKeyword_AST = null;
                collationKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
                match(30);
                orderSpec_AST = (QueryAstNode) currentAST.root;

                // collations in order specs are not supported
                throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "line "
                        + (orderSpec_AST).getLine()
                        + ": collations in orderSpecs");

            case 45:
            case 64:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }

        returnAST = orderSpec_AST;
    }

    /**
     * Comma continuation of 'some', retyped to Ksome (65); its variable is declared before the
     * next binding or the satisfies clause is parsed, so both can use it.
     */
    public final void someSign() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode someSign_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;

        QueryAstNode someToken_AST = null;
        someToken_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, someToken_AST);
        match(45);
        match(50);
        qName();
        q_AST = (QueryAstNode) returnAST;
        switch (LA(1)) {
            case 51:
                break;

            case 71:
                typeDeclaration();
                t_AST = (QueryAstNode) returnAST;
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        match(51);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        someSign_AST = (QueryAstNode) currentAST.root;
        ExpandedName qn = resolveName(q_AST.getText());
        someSign_AST.setType(65);
        someSign_AST.leftExpr = variables.declareVariable(qn, true);
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            someSign_AST.qname = item.qname;
            someSign_AST.variant = item.variant;
            someSign_AST.opcode = item.opcode;
        }
        switch (LA(1)) {

            case 45:
                someSign();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 67:
                satisfiesExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        someSign_AST = (QueryAstNode) currentAST.root;

        returnAST = someSign_AST;
    }

    /**
     * Consumes Ksatisfies and returns the condition without a wrapper, so it becomes the last
     * child of the innermost quantifier node.
     */
    public final void satisfiesExpr() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode satisfiesExpr_AST = null;

        match(67);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        satisfiesExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = satisfiesExpr_AST;
    }

    /**
     * Comma continuation of 'every', retyped to Kevery (66), with the same declaration order as
     * someSign.
     */
    public final void everySign() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode everySign_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;

        QueryAstNode everyToken_AST = null;
        everyToken_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, everyToken_AST);
        match(45);
        match(50);
        qName();
        q_AST = (QueryAstNode) returnAST;
        switch (LA(1)) {
            case 51:
                break;

            case 71:
                typeDeclaration();
                t_AST = (QueryAstNode) returnAST;
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        match(51);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        everySign_AST = (QueryAstNode) currentAST.root;
        String v = q_AST.getText();
        everySign_AST.setType(66);
        everySign_AST.leftExpr = variables.declareVariable(resolveName(v), true);
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            everySign_AST.qname = item.qname;
            everySign_AST.variant = item.variant;
            everySign_AST.opcode = item.opcode;
        }
        switch (LA(1)) {

            case 45:
                everySign();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            case 67:
                satisfiesExpr();
                astFactory.addASTChild(currentAST, returnAST);
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        everySign_AST = (QueryAstNode) currentAST.root;

        returnAST = everySign_AST;
    }

    /**
     * Root Kcase with the sequence type and the return expression as children. A scope of its own
     * holds the optional case variable, bound on leftExpr before the type and return expression
     * are parsed, so only this clause's return sees it.
     */
    public final void caseClause() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode caseClause_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode d_AST = null;
        variables.pushScope();

        QueryAstNode caseToken_AST = null;
        caseToken_AST = (QueryAstNode) astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, caseToken_AST);
        match(70);
        switch (LA(1)) {

            case 50:
                match(50);
                qName();
                q_AST = (QueryAstNode) returnAST;
                match(71);
                caseClause_AST = (QueryAstNode) currentAST.root;
                String v = q_AST.getText();
                caseClause_AST.leftExpr = variables.declareVariable(resolveName(v), false);
                break;

            case 28:
            case 129:
            case 130:
            case 131:
            case 132:
            case 188:
            case 189:
            case 190:
            case 191:
            case 193:
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        sequenceType();
        d_AST = (QueryAstNode) returnAST;
        astFactory.addASTChild(currentAST, returnAST);
        caseClause_AST = (QueryAstNode) currentAST.root;
        if (d_AST.getType() == 28) {
            caseClause_AST.scope = contextTracker.getScope();
        }
        match(64);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        variables.popScope();
        caseClause_AST = (QueryAstNode) currentAST.root;

        returnAST = caseClause_AST;
    }

    /**
     * Builds an item type and records the occurrence on its variant: 0 when no indicator follows,
     * as the long follow list decides, 1 to 3 for the indicators, and 4 for empty-sequence, whose
     * node becomes ITEM (20) with opcode 507.
     */
    public final void sequenceType() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode sequenceType_AST = null;
        QueryAstNode o_AST = null;

        switch (LA(1)) {

            case 28:
            case 129:
            case 130:
            case 131:
            case 132:
            case 189:
            case 190:
            case 191:
            case 193:
                itemType();
                astFactory.addASTChild(currentAST, returnAST);
                switch (LA(1)) {
                    case 97:
                    case 99:
                    case 187:
                        occurrenceIndicator();
                        o_AST = (QueryAstNode) returnAST;
                        sequenceType_AST = (QueryAstNode) currentAST.root;
                        if (o_AST.getType() == 99) {
                            // *
                            sequenceType_AST.variant = 1;
                        } else if (o_AST.getType() == 97) {
                            // +
                            sequenceType_AST.variant = 2;
                        } else {
                            // ?
                            sequenceType_AST.variant = 3;
                        }
                        break;

                    case 1:
                    case 26:
                    case 40:
                    case 41:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 67:
                    case 69:
                    case 70:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 112:
                    case 199:
                        sequenceType_AST = (QueryAstNode) currentAST.root;
                        sequenceType_AST.variant = 0;
                        break;

                    default:
                        throw new NoViableAltException(LT(1), getFilename());
                }
                sequenceType_AST = (QueryAstNode) currentAST.root;

                break;

            case 188:
                QueryAstNode emptySeqKeyword_AST = null;
                emptySeqKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, emptySeqKeyword_AST);
                match(188);
                sequenceType_AST = (QueryAstNode) currentAST.root;
                sequenceType_AST.setType(20);
                sequenceType_AST.opcode = 507;
                sequenceType_AST.variant = 4;
                sequenceType_AST = (QueryAstNode) currentAST.root;

                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = sequenceType_AST;
    }

    /**
     * Left-associative like orExpr: 'a and b and c' is and(and(a, b), c), with instance of and the
     * tighter operators parsed in the operands.
     */
    public final void andExpr() throws RecognitionException,
            TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode andExpr_AST = null;

        instanceofExpr();
        astFactory.addASTChild(currentAST, returnAST);
        do {
            if (LA(1) != 76)
                break;
            QueryAstNode andKeyword_AST = null;
            andKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, andKeyword_AST);
            match(76);
            instanceofExpr();
            astFactory.addASTChild(currentAST, returnAST);
        } while (true);
        andExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = andExpr_AST;
    }

    /**
     * Each 'instance of' takes the tree so far as its left child and a sequence type as its right,
     * and the node stores the current namespace scope.
     */
    public final void instanceofExpr() throws RecognitionException,
            TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode instanceofExpr_AST = null;

        treatExpr();
        astFactory.addASTChild(currentAST, returnAST);
        while (LA(1) == 77) {
            QueryAstNode instanceofKeyword_AST = null;
            instanceofKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, instanceofKeyword_AST);
            match(77);
            sequenceType();
            astFactory.addASTChild(currentAST, returnAST);
            instanceofExpr_AST = (QueryAstNode) currentAST.root;
            instanceofExpr_AST.scope = contextTracker.getScope();
        }
        instanceofExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = instanceofExpr_AST;
    }

    /**
     * Each 'treat as' wraps the tree so far with a sequence type as right child and stores the
     * namespace scope; it binds tighter than instance of.
     */
    public final void treatExpr() throws RecognitionException,
            TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode treatExpr_AST = null;

        castableExpr();
        astFactory.addASTChild(currentAST, returnAST);
        while (LA(1) == 78) {
            QueryAstNode treatKeyword_AST = null;
            treatKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, treatKeyword_AST);
            match(78);
            sequenceType();
            astFactory.addASTChild(currentAST, returnAST);
            treatExpr_AST = (QueryAstNode) currentAST.root;
            treatExpr_AST.scope = contextTracker.getScope();
        }
        treatExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = treatExpr_AST;
    }

    /**
     * Each 'castable as' wraps the tree so far with a single type and stores the namespace scope.
     */
    public final void castableExpr() throws RecognitionException,
            TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode castableExpr_AST = null;

        castExpr();
        astFactory.addASTChild(currentAST, returnAST);
        while (LA(1) == 79) {
            QueryAstNode castableKeyword_AST = null;
            castableKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, castableKeyword_AST);
            match(79);
            singleType();
            astFactory.addASTChild(currentAST, returnAST);

            castableExpr_AST = (QueryAstNode) currentAST.root;
            castableExpr_AST.scope = contextTracker.getScope();
        }
        castableExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = castableExpr_AST;
    }

	/**
	 * Membership of LA(1) decides whether comparisonExpr reads another operator.
	 */
	public static final BitSet comparisonOperatorTokens = new BitSet(comparisonOperatorTokenData());

	/**
	 * After a leading '/', membership decides whether a step follows.
	 */
	public static final BitSet slashStepStartTokens = new BitSet(slashStepStartTokenData());

	/**
	 * After a lone leading '/', the next token must be a member, or the path is a parse error.
	 */
	public static final BitSet slashFollowTokens = new BitSet(slashFollowTokenData());

	/**
	 * Each 'cast as' wraps the comparison so far with a single type as right child and stores the
	 * namespace scope; cast binds tighter than castable.
	 */
	public final void castExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode castExpr_AST = null;
		
		comparisonExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop205:
		do {
			if ((LA(1)==80)) {
				QueryAstNode tmp104_AST = null;
				tmp104_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp104_AST);
				match(80);
				singleType();
				astFactory.addASTChild(currentAST, returnAST);
				castExpr_AST = (QueryAstNode)currentAST.root;
				
				castExpr_AST.scope = contextTracker.getScope();
				
			}
			else {
				break _loop205;
			}
			
		} while (true);
		}
		castExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = castExpr_AST;
	}
	
	/**
	 * An atomic type optionally followed by QMARK (187), which sets variant 3 as sequenceType
	 * does; the other occurrence indicators are not accepted here.
	 */
	public final void singleType() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode singleType_AST = null;
		
		atomicType();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 1:
		case 26:
		case 45:
		case 47:
		case 48:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 67:
		case 69:
		case 70:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 112:
		{
			break;
		}
		case 187:
		{
			// optional occurrence indicator
			match(187);
			singleType_AST = (QueryAstNode)currentAST.root;
			
			singleType_AST.variant = 3;
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		singleType_AST = (QueryAstNode)currentAST.root;
		returnAST = singleType_AST;
	}
	
	/**
	 * Loops while the lookahead is in comparisonOperatorTokens, then dispatches on the operator;
	 * every general, value, node or order comparison becomes a root over the left operand and the
	 * next rangeExpr, so 'a = b = c' is =(=(a, b), c), each storing the namespace scope.
	 */
	public final void comparisonExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode comparisonExpr_AST = null;
		
		rangeExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop210:
		do {
			if ((comparisonOperatorTokens.member(LA(1)))) {
				{
				switch ( LA(1)) {
				case 81:
				{
					QueryAstNode tmp106_AST = null;
					tmp106_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp106_AST);
					match(81);
					break;
				}
				case 29:
				{
					QueryAstNode tmp107_AST = null;
					tmp107_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp107_AST);
					match(29);
					break;
				}
				case 82:
				{
					QueryAstNode tmp108_AST = null;
					tmp108_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp108_AST);
					match(82);
					break;
				}
				case 83:
				{
					QueryAstNode tmp109_AST = null;
					tmp109_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp109_AST);
					match(83);
					break;
				}
				case 84:
				{
					QueryAstNode tmp110_AST = null;
					tmp110_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp110_AST);
					match(84);
					break;
				}
				case 85:
				{
					QueryAstNode tmp111_AST = null;
					tmp111_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp111_AST);
					match(85);
					break;
				}
				case 87:
				{
					QueryAstNode tmp112_AST = null;
					tmp112_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp112_AST);
					match(87);
					break;
				}
				case 88:
				{
					QueryAstNode tmp113_AST = null;
					tmp113_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp113_AST);
					match(88);
					break;
				}
				case 89:
				{
					QueryAstNode tmp114_AST = null;
					tmp114_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp114_AST);
					match(89);
					break;
				}
				case 90:
				{
					QueryAstNode tmp115_AST = null;
					tmp115_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp115_AST);
					match(90);
					break;
				}
				case 91:
				{
					QueryAstNode tmp116_AST = null;
					tmp116_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp116_AST);
					match(91);
					break;
				}
				case 92:
				{
					QueryAstNode tmp117_AST = null;
					tmp117_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp117_AST);
					match(92);
					break;
				}
				case 93:
				{
					QueryAstNode tmp118_AST = null;
					tmp118_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp118_AST);
					match(93);
					break;
				}
				case 94:
				{
					QueryAstNode tmp119_AST = null;
					tmp119_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp119_AST);
					match(94);
					break;
				}
				case 95:
				{
					QueryAstNode tmp120_AST = null;
					tmp120_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp120_AST);
					match(95);
					break;
				}
				case 86:
				{
					QueryAstNode tmp121_AST = null;
					tmp121_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp121_AST);
					match(86);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				rangeExpr();
				astFactory.addASTChild(currentAST, returnAST);
				comparisonExpr_AST = (QueryAstNode)currentAST.root;
				
				comparisonExpr_AST.scope = contextTracker.getScope();
				
			}
			else {
				break _loop210;
			}
			
		} while (true);
		}
		comparisonExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = comparisonExpr_AST;
	}
	
	/**
	 * Kto (96) becomes a root over two additive operands; written as a loop, '1 to 2 to 3' parses
	 * as to(to(1, 2), 3).
	 */
	public final void rangeExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode rangeExpr_AST = null;
		
		additiveExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop213:
		do {
			if ((LA(1)==96)) {
				QueryAstNode tmp122_AST = null;
				tmp122_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp122_AST);
				match(96);
				additiveExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop213;
			}
			
		} while (true);
		}
		rangeExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = rangeExpr_AST;
	}
	
	/**
	 * PLUS and MINUS become left-associative roots over multiplicative operands: '1 - 2 + 3' is
	 * +(-(1, 2), 3).
	 */
	public final void additiveExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode additiveExpr_AST = null;
		
		multiplicativeExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop218:
		do {
			if ((LA(1)==97||LA(1)==98)) {
				{
				switch ( LA(1)) {
				case 97:
				{
					QueryAstNode tmp123_AST = null;
					tmp123_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp123_AST);
					match(97);
					break;
				}
				case 98:
				{
					QueryAstNode tmp124_AST = null;
					tmp124_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp124_AST);
					match(98);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				multiplicativeExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop218;
			}
			
		} while (true);
		}
		additiveExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = additiveExpr_AST;
	}
	
	/**
	 * STAR, Kdiv, Kidiv and Kmod, tokens 99 to 102, become left-associative roots over unary
	 * operands.
	 */
	public final void multiplicativeExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode multiplicativeExpr_AST = null;
		
		unaryExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop221:
		do {
			if (((LA(1) >= 99 && LA(1) <= 102))) {
				{
				switch ( LA(1)) {
				case 99:
				{
					QueryAstNode tmp125_AST = null;
					tmp125_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp125_AST);
					match(99);
					break;
				}
				case 100:
				{
					QueryAstNode tmp126_AST = null;
					tmp126_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp126_AST);
					match(100);
					break;
				}
				case 101:
				{
					QueryAstNode tmp127_AST = null;
					tmp127_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp127_AST);
					match(101);
					break;
				}
				case 102:
				{
					QueryAstNode tmp128_AST = null;
					tmp128_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp128_AST);
					match(102);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				unaryExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop221;
			}
			
		} while (true);
		}
		multiplicativeExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = multiplicativeExpr_AST;
	}
	
	/**
	 * The operand of a sign is another unaryExpr, so signs repeat: --1 is 1.
	 */
	public final void unaryExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode unaryExpr_AST = null;
		
		switch ( LA(1)) {
		case 98:
		{
			QueryAstNode tmp129_AST = null;
			tmp129_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp129_AST);
			match(98);
			unaryExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			// The MINUS node is retyped to UNARY_MINUS (10), so it is told apart from the binary
			// operator by type; its only child is the operand.
			unaryExpr_AST.setType(10);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			break;
		}
		case 97:
		{
			QueryAstNode tmp130_AST = null;
			tmp130_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp130_AST);
			match(97);
			unaryExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			// PLUS is retyped to UNARY_PLUS (11) with its operand as only child.
			unaryExpr_AST.setType(11);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			break;
		}
		case 13:
		case 28:
		case 30:
		case 50:
		case 59:
		case 99:
		case 107:
		case 109:
		case 110:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			unionExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = unaryExpr_AST;
	}
	
	/**
	 * Left-associative over intersectExpr operands, so union binds looser than intersect and
	 * except.
	 */
	public final void unionExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode unionExpr_AST = null;
		
		intersectExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop227:
		do {
			if ((LA(1)==103||LA(1)==104)) {
				{
				switch ( LA(1)) {
				case 103:
				{
					QueryAstNode tmp131_AST = null;
					tmp131_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp131_AST);
					match(103);
					break;
				}
				case 104:
				{
					QueryAstNode tmp132_AST = null;
					tmp132_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp132_AST);
					match(104);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				intersectExpr();
				astFactory.addASTChild(currentAST, returnAST);
				unionExpr_AST = (QueryAstNode)currentAST.root;
				// both union operators end up as the same node type
				unionExpr_AST.setType(104);
			}
			else {
				break _loop227;
			}
			
		} while (true);
		}
		unionExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = unionExpr_AST;
	}
	
	/**
	 * Kintersect and Kexcept keep their own types and nest left-associatively over valueExpr
	 * operands.
	 */
	public final void intersectExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode intersectExpr_AST = null;
		
		valueExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop230:
		do {
			if ((LA(1)==105||LA(1)==106)) {
				{
				switch ( LA(1)) {
				case 105:
				{
					QueryAstNode tmp133_AST = null;
					tmp133_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp133_AST);
					match(105);
					break;
				}
				case 106:
				{
					QueryAstNode tmp134_AST = null;
					tmp134_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp134_AST);
					match(106);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				valueExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop230;
			}
			
		} while (true);
		}
		intersectExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = intersectExpr_AST;
	}
	
	/**
	 * EXT_KEY starts an extension expression, the six validate tokens a validate expression, and
	 * every other permitted token a path.
	 */
	public final void valueExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode valueExpr_AST = null;
		
		switch ( LA(1)) {
		case 107:
		{
			extensionExpr();
			astFactory.addASTChild(currentAST, returnAST);
			valueExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		{
			validateExpr();
			astFactory.addASTChild(currentAST, returnAST);
			valueExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 13:
		case 28:
		case 30:
		case 50:
		case 59:
		case 99:
		case 109:
		case 110:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			pathExpr();
			astFactory.addASTChild(currentAST, returnAST);
			valueExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = valueExpr_AST;
	}
	
	/**
	 * Parses the validate forms, keeping their tokens as siblings, then the expression and RBRACE,
	 * and always throws XQUERY_UNSUPPORTED with the line of the first node.
	 */
	public final void validateExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode validateExpr_AST = null;
		
		{
		switch ( LA(1)) {
		case 137:
		{
			QueryAstNode tmp135_AST = null;
			tmp135_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp135_AST);
			match(137);
			validateTypeName();
			astFactory.addASTChild(currentAST, returnAST);
			QueryAstNode tmp136_AST = null;
			tmp136_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp136_AST);
			match(46);
			break;
		}
		case 136:
		{
			QueryAstNode tmp137_AST = null;
			tmp137_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp137_AST);
			match(136);
			QueryAstNode tmp138_AST = null;
			tmp138_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp138_AST);
			match(46);
			break;
		}
		case 138:
		case 139:
		case 140:
		{
			validateMode();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 144:
			case 145:
			{
				validateContext();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 46:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			QueryAstNode tmp139_AST = null;
			tmp139_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp139_AST);
			match(46);
			break;
		}
		case 135:
		{
			QueryAstNode tmp140_AST = null;
			tmp140_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp140_AST);
			match(135);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		expr();
		astFactory.addASTChild(currentAST, returnAST);
		QueryAstNode tmp141_AST = null;
		tmp141_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp141_AST);
		match(47);
		validateExpr_AST = (QueryAstNode)currentAST.root;
		
		// validate expressions are parsed but not supported
		throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "line "+validateExpr_AST.getLine()+": validateExpr");
	}
	
	/**
	 * A path either starts with a step and continues with '/' or '//' suffixes, or starts with '/'
	 * or '//' from a root. Each suffix wraps the path so far as its left child, so the last top is
	 * the outermost PATHSTEP and becomes the result.
	 */
	public final void pathExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode pathExpr_AST = null;
		QueryAstNode s0_AST = null;
		QueryAstNode n0_AST = null;
		QueryAstNode s1_AST = null;
		QueryAstNode n1_AST = null;
		QueryAstNode s2_AST = null;
		QueryAstNode n2_AST = null;
		
		QueryAstNode top;
		
		
		{
		switch ( LA(1)) {
		case 13:
		case 28:
		case 30:
		case 50:
		case 59:
		case 99:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			stepExpr();
			s0_AST = (QueryAstNode)returnAST;
			
			top = s0_AST;
			
			{
			_loop243:
			do {
				if ((LA(1)==109||LA(1)==110)) {
					parsePathSuffix(top);
					n0_AST = (QueryAstNode)returnAST;
					
					top = n0_AST;
					
				}
				else {
					break _loop243;
				}
				
			} while (true);
			}
			break;
		}
		case 109:
		case 110:
		{
			
					// The root depends on whether a context item is bound here: without one, a
					// DOCUMENT (9) node; inside a step or predicate, a root function node whose
					// only child is a VARIABLE reference to that context item.
					NameBinding symbol = variables.findVariable(contextItemName);
					if (symbol==null) {
						// use root expression /
						top = (QueryAstNode)astFactory.create(9,"/");
					} else {
						// use root function fn:root($%)/
						top = (QueryAstNode)astFactory.create(146,"root");
						// The function node is built directly with its qname, so functionCall's
						// name resolution and code lookup do not run for it.
						top.qname = new ExpandedName("","http://www.w3.org/2003/05/xpath-functions","root");
						QueryAstNode variable = (QueryAstNode)astFactory.create(133,"%$");
						variable.leftExpr = symbol;
						top.setFirstChild(variable);
					}
				
			{
			switch ( LA(1)) {
			case 109:
			{
				QueryAstNode tmp142_AST = null;
				tmp142_AST = (QueryAstNode)astFactory.create(LT(1));
				match(109);
				{
				// After '/', a step follows only when the next token can start one; otherwise '/'
				// stands alone and the next token must be in slashFollowTokens.
				if ((slashStepStartTokens.member(LA(1)))) {
					parsePathStep(top);
					s1_AST = (QueryAstNode)returnAST;
					
					top = s1_AST;
					
					{
					_loop247:
					do {
						if ((LA(1)==109||LA(1)==110)) {
							parsePathSuffix(top);
							n1_AST = (QueryAstNode)returnAST;
							
							top = n1_AST;
							
						}
						else {
							break _loop247;
						}
						
					} while (true);
					}
				}
				else if (!(slashFollowTokens.member(LA(1)))) {
					throw new NoViableAltException(LT(1), getFilename());
				}
				
				}
				break;
			}
			case 110:
			{
				// '//' from the root goes through the descendant-or-self rewrite, then may
				// continue with further suffixes.
				parseDoubleSlashStep(top);
				s2_AST = (QueryAstNode)returnAST;
				
				top = s2_AST;
				
				{
				_loop249:
				do {
					if ((LA(1)==109||LA(1)==110)) {
						parsePathSuffix(top);
						n2_AST = (QueryAstNode)returnAST;
						
						top = n2_AST;
						
					}
					else {
						break _loop249;
					}
					
				} while (true);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		pathExpr_AST = (QueryAstNode)currentAST.root;
		
		
		// Replaces whatever ASTPair collected with top, since the steps were built with
		// astFactory.make rather than attached.
		pathExpr_AST = top;
			currentAST.root = pathExpr_AST;
			
			currentAST.child = pathExpr_AST!=null &&pathExpr_AST.getPathChild()!=null ?
				pathExpr_AST.getPathChild() : pathExpr_AST;
			currentAST.advanceChildToEnd();
		
		returnAST = pathExpr_AST;
	}


/**
 * Parses an extension expression: one or more EXT_KEY and EXT_CONTENT pairs, each pushed as an
 * option setting, then braces around an optional expression parsed under those settings.
 */
public final void parseLetExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode letExpr_AST = null;
		Token  qn = null;
		QueryAstNode qn_AST = null;
		Token  ev = null;
		QueryAstNode ev_AST = null;
		
		 // Saved so that restoreSettings at the end drops every setting pushed by the pairs,
		 // limiting them to the braced expression.
		 DebugOptions.Setting settings = staticContext.getSettings(); 
		
		
		{
		int _cnt582=0;
		_loop582:
		do {
			if ((LA(1)==107)) {
				qn = LT(1);
				qn_AST = (QueryAstNode)astFactory.create(qn);
				match(107);
				ev = LT(1);
				ev_AST = (QueryAstNode)astFactory.create(ev);
				match(108);
				
							 // The content is trimmed, one pair of matching outer quotes removed,
							 // and the rest trimmed again: '  "on " ' becomes 'on'. Mismatched
							 // quotes are kept as trimmed.
							 String val = ev_AST.getText().trim();
							 if ((val.startsWith("\"") && val.endsWith("\"")) || 
								 (val.startsWith("'") && val.endsWith("'"))) {
								 val = val.substring(1,val.length() -1).trim();
							 }
					      // The key resolves with kind 0, so an unprefixed key takes the namespace
					      // bound to the empty prefix.
					      staticContext.pushSetting(resolveQName(qn_AST.getText(), 0), 
					      							val);  
					
			}
			else {
				// At least one pair is required; _cnt582 counts them.
				if ( _cnt582>=1 ) { break _loop582; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt582++;
		} while (true);
		}
		match(46);
		{
		switch ( LA(1)) {
		case 13:
		case 28:
		case 30:
		case 48:
		case 50:
		case 52:
		case 59:
		case 65:
		case 66:
		case 68:
		case 72:
		case 97:
		case 98:
		case 99:
		case 107:
		case 109:
		case 110:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 47:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// Empty braces leave returnAST null; the result is the expression alone, since the pair
		// tokens are never attached.
		match(47);
		 staticContext.restoreSettings(settings); 
		letExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = letExpr_AST;
	}
	
	/**
	 * Parses a primary or axis step and its predicates. Each '[E]' pushes a scope declaring the
	 * context item, position and size, parses E there, and wraps the tree so far as PREDICATE (7)
	 * with children step and E; leftExpr, inputExpr and outputExpr hold the three bindings.
	 * 'a[1][2]' becomes PREDICATE(PREDICATE(a, 1), 2), and position() inside each resolves to its
	 * own predicate.
	 */
	public final void parsePredicates() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode predicates_2_AST = null;
		QueryAstNode p_2_AST = null;
		QueryAstNode e1_AST = null;
		NameBinding dot=null;
		NameBinding position=null;
		NameBinding size=null;
		
		
		parseStepExpr();
		p_2_AST = (QueryAstNode)returnAST;
		predicates_2_AST = (QueryAstNode)currentAST.root;
		predicates_2_AST = p_2_AST;
		currentAST.root = predicates_2_AST;
		currentAST.child = predicates_2_AST!=null &&predicates_2_AST.getFirstChildNode()!=null ?
			predicates_2_AST.getFirstChildNode() : predicates_2_AST;
		currentAST.advanceChildToEnd();
		{
		_loop594:
		do {
			if ((LA(1)==111)) {
				{
				QueryAstNode tmp156_AST = null;
				tmp156_AST = (QueryAstNode)astFactory.create(LT(1));
				match(111);
				// The new scope shadows bindings of enclosing steps and predicates, so '.' inside
				// E refers to this predicate's item.
				variables.pushScope();
				dot = variables.declareVariable(contextItemName,true);
				position = variables.declareVariable(POSITION_VAR,true);
				size = variables.declareVariable(sizeName,true);
				{
				exprSequence();
				e1_AST = (QueryAstNode)returnAST;
				}
				QueryAstNode tmp158_AST = null;
				tmp158_AST = (QueryAstNode)astFactory.create(LT(1));
				match(112);
				predicates_2_AST = (QueryAstNode)currentAST.root;
				predicates_2_AST = (QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(7,"PREDICATE")).add(predicates_2_AST).add(e1_AST));
				predicates_2_AST.leftExpr = dot;
				predicates_2_AST.inputExpr = position;
				predicates_2_AST.outputExpr = size;
				
				// Popped right after E so the next predicate and the rest of the path see the
				// outer bindings again.
				variables.popScope();
				
				currentAST.root = predicates_2_AST;
				currentAST.child = predicates_2_AST!=null &&predicates_2_AST.getFirstChildNode()!=null ?
					predicates_2_AST.getFirstChildNode() : predicates_2_AST;
				currentAST.advanceChildToEnd();
				}
			}
			else {
				break _loop594;
			}
			
		} while (true);
		}
		returnAST = predicates_2_AST;
	}
	
	/**
	 * '/' followed by one step, or '//' through parseDoubleSlashStep; in both cases the new step
	 * starts from top.
	 */
	public final void parseSlashStep(
		QueryAstNode top
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode slashStep_3_AST = null;
		
		switch ( LA(1)) {
		case 109:
		{
			match(109);
			parsePathStep(top);
			astFactory.addASTChild(currentAST, returnAST);
			slashStep_3_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 110:
		{
			parseDoubleSlashStep(top);
			astFactory.addASTChild(currentAST, returnAST);
			slashStep_3_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = slashStep_3_AST;
	}
	
	/**
	 * Declares a fresh context item in a scope around the step and its predicates, so '.' and axis
	 * steps inside them bind to this step, then builds PATHSTEP (6) with text '/' and children top
	 * and the step. Paths nest to the left: 'a/b/c' is PATHSTEP(PATHSTEP(a, b), c), each
	 * PATHSTEP's leftExpr being its own context binding.
	 */
	public final void parsePathStep(
		QueryAstNode top
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode nameTest_AST = null;
		
		variables.pushScope();
		NameBinding dot = variables.declareVariable(contextItemName,true);
		
		parsePredicates();
		astFactory.addASTChild(currentAST, returnAST);
		nameTest_AST = (QueryAstNode)currentAST.root;
		nameTest_AST = 
							(QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(6,"/")).add(top).add(nameTest_AST));
		nameTest_AST.leftExpr = dot;
		
		// Popped after the predicates so bindings of this step do not reach the next suffix.
		variables.popScope();
		
		currentAST.root = nameTest_AST;
		currentAST.child = nameTest_AST!=null &&nameTest_AST.getFirstChildNode()!=null ?
			nameTest_AST.getFirstChildNode() : nameTest_AST;
		currentAST.advanceChildToEnd();
		nameTest_AST = (QueryAstNode)currentAST.root;
		returnAST = nameTest_AST;
	}
	
	/**
	 * Rewrites 'a//b' as 'a/descendant-or-self::node()/b': it builds PATHSTEP '//' over top and a
	 * KnodeType test on Kdescendant_or_self_axis of a context reference, then hands that to
	 * parsePathStep as the top of an ordinary step.
	 */
	public final void parseDoubleSlashStep(
		QueryAstNode top
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode doubleSlashStep_AST = null;
		
		match(110);
		
		// The binding is created directly instead of declared, so no name lookup reaches it; its
		// slot is raised, which collectOrderVars reads as referenced when above 0.
		NameBinding internal = new NameBinding(contextItemName,true,false);
		QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
		var.leftExpr = internal;
		internal.slot++;
		QueryAstNode dos = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(120,"//")).add(var));
		QueryAstNode test = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(132,"node")).add(dos));
		top = (QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(6,"//")).add(top).add(test));
		top.leftExpr = internal;
		
		parsePathStep(top);
		astFactory.addASTChild(currentAST, returnAST);
		doubleSlashStep_AST = (QueryAstNode)currentAST.root;
		returnAST = doubleSlashStep_AST;
	}
	
	/**
	 * Primary expressions (literals, variables, parentheses, constructors, function calls, ordered
	 * and unordered) go to parsePrimaryExpr; names, wildcards, kind tests, '.', '..', '@' and axis
	 * keywords go to parseAxisStep.
	 */
	public final void parseStepExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode stepExpr_AST = null;
		
		switch ( LA(1)) {
		case 13:
		case 30:
		case 50:
		case 59:
		case 134:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		{
			parsePrimaryExpr();
			astFactory.addASTChild(currentAST, returnAST);
			stepExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 28:
		case 99:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 190:
		case 191:
		case 193:
		{
			parseAxisStep();
			astFactory.addASTChild(currentAST, returnAST);
			stepExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = stepExpr_AST;
	}
	
	/**
	 * Builds one axis step whose axis node takes a VARIABLE reference to the current context item
	 * as input. When no context item is in scope, a binding is made on the spot and the whole step
	 * is wrapped as PATHSTEP(CONTEXT_ACCESS, step) with that binding, so a step at top level reads
	 * the outer context.
	 */
	public final void parseAxisStep() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode axisStep_AST = null;
		Token  d1 = null;
		QueryAstNode d1_AST = null;
		Token  d2 = null;
		QueryAstNode d2_AST = null;
		QueryAstNode n_AST = null;
		QueryAstNode axis_AST = null;
		QueryAstNode n1_AST = null;
		QueryAstNode test_AST = null;
		
			NameBinding symbol = variables.findVariable(contextItemName);
			boolean createContextAccess = false;
			if (symbol == null) {
				//no context available?!
				symbol = new NameBinding(contextItemName,true,false);
				symbol.slot++;
				createContextAccess = true;
			}
		
		
		switch ( LA(1)) {
		case 28:
		case 99:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 190:
		case 191:
		case 193:
		{
			// A test without an axis uses the child axis, or the attribute axis for an attribute()
			// kind test, which also copies its qname; the axis node becomes the test's first
			// child.
			parseNodeTest(0);
			n_AST = (QueryAstNode)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			axisStep_AST = (QueryAstNode)currentAST.root;
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
			QueryAstNode child;
			if (n_AST.getType() == 193) {
				child = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(116,"Kattribute_axis")).add(var));
				child.qname = n_AST.qname;
			} else
				child = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(118,"Kchild_axis")).add(var));					
			axisStep_AST.setFirstChild( child );
			
			break;
		}
		case 113:
		{
			d1 = LT(1);
			d1_AST = (QueryAstNode)astFactory.create(d1);
			astFactory.addASTChild(currentAST, d1_AST);
			match(113);
			axisStep_AST = (QueryAstNode)currentAST.root;
			// '.' becomes a VARIABLE node named %$ bound to the context item, with no axis.
			axisStep_AST.setType(133);
			axisStep_AST.setText( "%$" );
			axisStep_AST.leftExpr = symbol;
			break;
		}
		case 114:
		{
			d2 = LT(1);
			d2_AST = (QueryAstNode)astFactory.create(d2);
			astFactory.addASTChild(currentAST, d2_AST);
			match(114);
			
			axisStep_AST = (QueryAstNode)currentAST.root;
			axisStep_AST.setType(133);
			axisStep_AST.setText( "%$" );
			axisStep_AST.leftExpr = symbol;
			// '..' is that same reference wrapped in a Kparent_axis (121) node.
			axisStep_AST = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(121,"..")).add(axisStep_AST));
			currentAST.root = axisStep_AST;
			currentAST.child = axisStep_AST!=null &&axisStep_AST.getFirstChildNode()!=null ?
				axisStep_AST.getFirstChildNode() : axisStep_AST;
			currentAST.advanceChildToEnd();
			
			break;
		}
		case 115:
		case 116:
		{
			{
			switch ( LA(1)) {
			case 115:
			{
				QueryAstNode tmp167_AST = null;
				tmp167_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp167_AST);
				match(115);
				break;
			}
			case 116:
			{
				QueryAstNode tmp168_AST = null;
				tmp168_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp168_AST);
				match(116);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			parseNodeTest(1);
			n1_AST = (QueryAstNode)returnAST;
			axisStep_AST = (QueryAstNode)currentAST.root;
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
				
			// The '@' or attribute:: token becomes the step node itself, retyped to
			// Kattribute_axis with the name to match in qname.
			axisStep_AST.setType(116);
			
			if (n1_AST.getType() == 28) {
				axisStep_AST.qname = n1_AST.qname;
			} else if (n1_AST.getType() == 132) {
				// node() on the attribute axis matches any name: resolveQName("*", 1) gives ("",
				// "*", "*").
				axisStep_AST.qname = resolveQName("*", 1);
			} else if (n1_AST.getType() == 193) {
				axisStep_AST.qname = n1_AST.qname;
			} else {
				// Any other kind test on the attribute axis turns the step into an EMPTYSEQ (4)
				// node, which still gets the context reference as first child but is not wrapped
				// in a context access.
				createContextAccess = false;
				axisStep_AST = (QueryAstNode)astFactory.create(4);
			}
			
			axisStep_AST.setFirstChild( var );				
			currentAST.root = axisStep_AST;
			currentAST.child = axisStep_AST!=null &&axisStep_AST.getFirstChildNode()!=null ?
				axisStep_AST.getFirstChildNode() : axisStep_AST;
			currentAST.advanceChildToEnd();
			break;
		}
		case 117:
		{
			match(117);
			parseNodeTest(0);
			test_AST = (QueryAstNode)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
			// self:: keeps no axis node: the context reference becomes the test's first child
			// directly.
			test_AST.setFirstChild(var);
				
			break;
		}
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		{
			parseAxisSpec();
			axis_AST = (QueryAstNode)returnAST;
			parseNodeTest(0);
			n1_AST = (QueryAstNode)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
			axis_AST.setFirstChild(var);
			
			
			// Other axes: the axis node holding the context reference becomes the test's first
			// child, giving test(axis(%$)).
			n1_AST.setFirstChild(axis_AST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		axisStep_AST = (QueryAstNode)currentAST.root;
		
		if (createContextAccess) {
			// The PATHSTEP and CONTEXT_ACCESS nodes are created without text; the binding made
			// above is stored on the PATHSTEP.
			axisStep_AST = (QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(6)).add((QueryAstNode)astFactory.create(25)).add(axisStep_AST));
			axisStep_AST.leftExpr = symbol;
		}
		
		currentAST.root = axisStep_AST;
		currentAST.child = axisStep_AST!=null &&axisStep_AST.getFirstChildNode()!=null ?
			axisStep_AST.getFirstChildNode() : axisStep_AST;
		currentAST.advanceChildToEnd();
		axisStep_AST = (QueryAstNode)currentAST.root;
		returnAST = axisStep_AST;
	}
	
	/**
	 * Dispatches on the first token to the literal, variable, ordered, unordered, parenthesised,
	 * constructor or function call forms.
	 */
	public final void parsePrimaryExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode primaryExpr_AST = null;
		
		switch ( LA(1)) {
		case 30:
		case 181:
		case 182:
		case 183:
		{
			literal();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 50:
		{
			match(50);
			QueryAstNode tmp173_AST = null;
			tmp173_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp173_AST);
			match(133);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			
			// A variable reference resolves with kind 3 in the current scopes; an unknown name
			// fails with XQUERY_ERROR_VALUE and its line, and a known one keeps the VARIABLE type
			// with its binding in leftExpr.
			ExpandedName qn = resolveQName(primaryExpr_AST.getText(),3);
			NameBinding symbol = variables.findVariable(qn);
			if (symbol == null)
			   throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"line "+primaryExpr_AST.getLine()+": unknown variable $"+primaryExpr_AST.getText());
			primaryExpr_AST.leftExpr = symbol;
			
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 13:
		{
			unorderedExpr();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 134:
		{
			orderedExpr();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 59:
		{
			parenthesizedExpr();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		{
			constructor();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 146:
		{
			functionCall();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = primaryExpr_AST;
	}
	
	/**
	 * axis is passed on to resolveQName as the name kind: parseAxisStep gives 0 for element-like
	 * names and 1 for attribute names, which take no default namespace.
	 */
	public final void parseNodeTest(
		int axis
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode nodeTest_AST = null;
		
		switch ( LA(1)) {
		case 28:
		case 99:
		case 128:
		{
			parseNameTest(axis);
			astFactory.addASTChild(currentAST, returnAST);
			nodeTest_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 129:
		case 130:
		case 131:
		case 132:
		case 190:
		case 191:
		case 193:
		{
			nodeKindTest();
			astFactory.addASTChild(currentAST, returnAST);
			nodeTest_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = nodeTest_AST;
	}
	
	/**
	 * Keeps the axis keyword token as a node; parseAxisStep later gives it the context reference
	 * as child.
	 */
	public final void parseAxisSpec() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode axisSpec_AST = null;
		
		switch ( LA(1)) {
		case 118:
		{
			QueryAstNode tmp183_AST = null;
			tmp183_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp183_AST);
			match(118);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 119:
		{
			QueryAstNode tmp184_AST = null;
			tmp184_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp184_AST);
			match(119);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 120:
		{
			QueryAstNode tmp185_AST = null;
			tmp185_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp185_AST);
			match(120);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 121:
		{
			QueryAstNode tmp186_AST = null;
			tmp186_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp186_AST);
			match(121);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 122:
		{
			QueryAstNode tmp187_AST = null;
			tmp187_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp187_AST);
			match(122);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 123:
		{
			QueryAstNode tmp188_AST = null;
			tmp188_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp188_AST);
			match(123);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 124:
		{
			QueryAstNode tmp189_AST = null;
			tmp189_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp189_AST);
			match(124);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 125:
		{
			QueryAstNode tmp190_AST = null;
			tmp190_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp190_AST);
			match(125);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 126:
		{
			QueryAstNode tmp191_AST = null;
			tmp191_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp191_AST);
			match(126);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 127:
		{
			QueryAstNode tmp192_AST = null;
			tmp192_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp192_AST);
			match(127);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = axisSpec_AST;
	}
	
	/**
	 * STAR and WILDCARD nodes are retyped to QNAME so every name test looks alike, then the text
	 * is resolved with the caller's kind: '*' gives ("", "*", "*") and 'p:*' the local part '*' in
	 * p's namespace.
	 */
	public final void parseNameTest(
		int axis
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode nodeNameTest_AST = null;
		
		switch ( LA(1)) {
		case 28:
		{
			QueryAstNode tmp193_AST = null;
			tmp193_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp193_AST);
			match(28);
			break;
		}
		case 99:
		case 128:
		{
			{
			switch ( LA(1)) {
			case 99:
			{
				QueryAstNode tmp194_AST = null;
				tmp194_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp194_AST);
				match(99);
				break;
			}
			case 128:
			{
				QueryAstNode tmp195_AST = null;
				tmp195_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp195_AST);
				match(128);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			nodeNameTest_AST = (QueryAstNode)currentAST.root;
			nodeNameTest_AST.setType(28);
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		nodeNameTest_AST = (QueryAstNode)currentAST.root;
		nodeNameTest_AST.qname = resolveQName(nodeNameTest_AST.getText(),axis);
		nodeNameTest_AST = (QueryAstNode)currentAST.root;
		returnAST = nodeNameTest_AST;
	}
    /**
     * Built from the same parts as contextItemName; functionCall looks up the context item under
     * this name.
     */
    public static final ExpandedName Expression = new ExpandedName("", "", "%$");

    /**
     * Kind tests used as steps. A PI test may name a target, stored with a null namespace;
     * document-node() and element() take the name from their inner test, falling back to '*'
     * resolved with kind 0, and element() is retyped to QNAME so it matches like a name test;
     * attribute() falls back to '*' with kind 1.
     */
    public final void nodeKindTest() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode nodeKindTest_AST = null;
        Token s = null;
        QueryAstNode s_AST = null;
        QueryAstNode d_AST = null;
        QueryAstNode a_AST = null;
        QueryAstNode e_AST = null;

        switch (LA(1))
        {
        case 129:
            QueryAstNode tmp167_AST = null;
            tmp167_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp167_AST);
            match(129);
            switch (LA(1))
            {
            case 60:
                break;

            case 30:
                s = LT(1);
                s_AST = (QueryAstNode)astFactory.create(s);
                match(30);
                nodeKindTest_AST = (QueryAstNode)currentAST.root;
                nodeKindTest_AST.qname = new ExpandedName("", null, s_AST.getText());
                break;

            default:
                throw new NoViableAltException(LT(1), getFilename());
            }
            match(60);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        case 130:
            QueryAstNode tmp169_AST = null;
            tmp169_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp169_AST);
            match(130);
            match(60);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        case 131:
            QueryAstNode tmp171_AST = null;
            tmp171_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp171_AST);
            match(131);
            match(60);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        case 132:
            QueryAstNode tmp173_AST = null;
            tmp173_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp173_AST);
            match(132);
            match(60);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        case 190:
            documentTest();
            d_AST = (QueryAstNode)returnAST;
            astFactory.addASTChild(currentAST, returnAST);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            nodeKindTest_AST.qname = d_AST.qname;
            if(nodeKindTest_AST.qname == null)
                nodeKindTest_AST.qname = resolveQName("*", 0);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        case 191:
            elementTest();
            e_AST = (QueryAstNode)returnAST;
            astFactory.addASTChild(currentAST, returnAST);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            nodeKindTest_AST.setType(28);
            nodeKindTest_AST.qname = e_AST.qname;
            if(nodeKindTest_AST.qname == null)
                nodeKindTest_AST.qname = resolveQName("*", 0);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        case 193:
            attributeTest();
            a_AST = (QueryAstNode)returnAST;
            astFactory.addASTChild(currentAST, returnAST);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            nodeKindTest_AST.qname = a_AST.qname;
            if(nodeKindTest_AST.qname == null)
                nodeKindTest_AST.qname = resolveQName("*", 1);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = nodeKindTest_AST;
    }

    /**
     * document-node() with an optional element() inside; only that test's qname is kept, and its
     * tree is not attached.
     */
    public final void documentTest() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode documentTest_AST = null;
        QueryAstNode e_AST = null;
        QueryAstNode tmp175_AST = null;
        tmp175_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, tmp175_AST);
        match(190);
        switch (LA(1))
        {
        case 60:
            break;

        case 191:
            elementTest();
            e_AST = (QueryAstNode)returnAST;
            documentTest_AST = (QueryAstNode)currentAST.root;
            documentTest_AST.qname = e_AST.qname;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(60);
        documentTest_AST = (QueryAstNode)currentAST.root;
        returnAST = documentTest_AST;
    }

    /**
     * attribute() with an optional name, resolved with kind 1, and an optional type that must be
     * '*'; any other type name throws XQUERY_UNSUPPORTED. Named forms return inside the switch,
     * and only the empty form reaches the final match.
     */
    public final void attributeTest() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode attributeTest_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;
        QueryAstNode tmp177_AST = null;
        tmp177_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, tmp177_AST);
        match(193);
        switch (LA(1))
        {
        case 60:
            break;

        case 28:
        case 99:
        case 128:
            typeName();
            q_AST = (QueryAstNode)returnAST;
            attributeTest_AST = (QueryAstNode)currentAST.root;
            attributeTest_AST.qname = resolveQName(q_AST.getText(), 1);
            switch (LA(1))
            {
            case 45:
                match(45);
                typeName();
                t_AST = (QueryAstNode)returnAST;
                attributeTest_AST = (QueryAstNode)currentAST.root;
                if(!t_AST.getText().equals("*"))
                    throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, (new StringBuffer()).append("line ").append(t_AST.getLine()).append(": typeNames in AttributeTests").toString());
                attributeTest_AST.typeName = resolveQName(t_AST.getText(), 3);
                switch (LA(1))
                {
                case 60:
                    match(60);
                    attributeTest_AST = (QueryAstNode)currentAST.root;
                    returnAST = attributeTest_AST;
                    return;

                // Knillable (192) may follow the type and is consumed without effect.
                case 192:
                    match(192);
                    match(60);
                    attributeTest_AST = (QueryAstNode)currentAST.root;
                    returnAST = attributeTest_AST;
                    return;

                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }

            case 60:
                match(60);
                attributeTest_AST = (QueryAstNode)currentAST.root;
                returnAST = attributeTest_AST;
                return;

            default:
                throw new NoViableAltException(LT(1), getFilename());
            }

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(60);
        attributeTest_AST = (QueryAstNode)currentAST.root;
        returnAST = attributeTest_AST;
    }

    /**
     * element() with an optional name, resolved with kind 0 so it takes the default element
     * namespace, and an optional type that must be '*'; the same early returns as attributeTest.
     */
    public final void elementTest() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode elementTest_AST = null;
        QueryAstNode q_AST = null;
        QueryAstNode t_AST = null;
        QueryAstNode tmp181_AST = null;
        tmp181_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.addASTChild(currentAST, tmp181_AST);
        match(191);
        switch (LA(1))
        {
        case 60:
            break;

        case 28:
        case 99:
        case 128:
            typeName();
            q_AST = (QueryAstNode)returnAST;
            elementTest_AST = (QueryAstNode)currentAST.root;
            elementTest_AST.qname = resolveQName(q_AST.getText(), 0);
            switch (LA(1))
            {
            case 45:
                match(45);
                typeName();
                t_AST = (QueryAstNode)returnAST;
                elementTest_AST = (QueryAstNode)currentAST.root;
                if(!t_AST.getText().equals("*"))
                    throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, (new StringBuffer()).append("line ").append(t_AST.getLine()).append(": typeNames in ElementTests").toString());
                elementTest_AST.typeName = resolveQName(t_AST.getText(), 3);
                switch (LA(1))
                {
                case 60:
                    match(60);
                    elementTest_AST = (QueryAstNode)currentAST.root;
                    returnAST = elementTest_AST;
                    return;

                case 192:
                    match(192);
                    match(60);
                    elementTest_AST = (QueryAstNode)currentAST.root;
                    returnAST = elementTest_AST;
                    return;

                default:
                    throw new NoViableAltException(LT(1), getFilename());
                }

            case 60:
                match(60);
                elementTest_AST = (QueryAstNode)currentAST.root;
                returnAST = elementTest_AST;
                return;

            default:
                throw new NoViableAltException(LT(1), getFilename());
            }

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(60);
        elementTest_AST = (QueryAstNode)currentAST.root;
        returnAST = elementTest_AST;
    }

    /**
     * Keeps the string or numeric literal token as a leaf node with its source text.
     */
    public final void literal() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode literal_AST = null;

        switch (LA(1))
        {
        case 30:
            QueryAstNode tmp188_AST = null;
            tmp188_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp188_AST);
            match(30);
            literal_AST = (QueryAstNode)currentAST.root;
            break;

        case 181:
            QueryAstNode tmp185_AST = null;
            tmp185_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp185_AST);
            match(181);
            literal_AST = (QueryAstNode)currentAST.root;
            break;

        case 182:
            QueryAstNode tmp186_AST = null;
            tmp186_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp186_AST);
            match(182);
            literal_AST = (QueryAstNode)currentAST.root;
            break;

        case 183:
            QueryAstNode tmp187_AST = null;
            tmp187_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp187_AST);
            match(183);
            literal_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = literal_AST;
    }

    /**
     * Parses name(args) with FUNCTION_NAME as root and one child per argument, counts them,
     * resolves the name with kind 2 and stores the namespace scope. FunctionCodeResolver maps name
     * and arity to a code that may retype the node or tie it to an implicit variable; codes not
     * listed leave an ordinary call.
     */
    public final void functionCall() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode functionCall_AST = null;
        int nargs = 0;
        QueryAstNode tmp189_AST = null;
        tmp189_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp189_AST);
        match(146);
        match(59);
        switch (LA(1))
        {
        case 60:
            break;

        case 13:
        case 28:
        case 30:
        case 48:
        case 50:
        case 52:
        case 59:
        case 65:
        case 66:
        case 68:
        case 72:
        case 97:
        case 98:
        case 99:
        case 107:
        case 109:
        case 110:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
        case 132:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 146:
        case 147:
        case 162:
        case 165:
        case 168:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 190:
        case 191:
        case 193:
            exprSingle();
            astFactory.addASTChild(currentAST, returnAST);
            nargs = 1;
            // nargs counts arguments: 'f()' gives 0 and 'f(a, b)' gives 2.
            while (LA(1) == 45) 
            {
                match(45);
                exprSingle();
                astFactory.addASTChild(currentAST, returnAST);
                nargs++;
            }
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        match(60);
        functionCall_AST = (QueryAstNode)currentAST.root;

        String name = functionCall_AST.getText();
        ExpandedName qname = resolveQName(name, 2);
        functionCall_AST.qname = qname;
        functionCall_AST.scope = contextTracker.getScope();
        NameBinding symbol;
        QueryAstNode contextNode;
        // Built-in functions are rewritten to dedicated node types or bound to implicit variables
        switch(FunctionCodeResolver.lookupFunctionCode(qname, nargs))
        {
        // Codes 10 to 18 other than 16 retype the call to a dedicated node type and keep the
        // arguments as children: 10 to DOCUMENT (9), 11 to NOT (14), 12 to EXISTS (15), 13 to
        // EMPTY (16), 14 to FTS (19), 15 to UNORDERED (13), 17 to METADATA (21), 18 to
        // DISTINCT_VALUES (18).
        case 10:
            functionCall_AST.setType(9);
            break;

        case 11:
            functionCall_AST.setType(14);
            break;

        case 12:
            functionCall_AST.setType(15);
            break;

        case 13:
            functionCall_AST.setType(16);
            break;

        case 14:
            functionCall_AST.setType(19);
            break;

        case 15:
            functionCall_AST.setType(13);
            break;

        case 16:
            // Code 16 sets a VARIABLE reference to the context item as first child when one is
            // bound, and otherwise leaves the call as parsed.
            symbol = variables.findVariable(Expression);
            if(symbol != null)
            {
                contextNode = (QueryAstNode)astFactory.create(133, "%$");
                contextNode.leftExpr = symbol;
                functionCall_AST.setFirstChild(contextNode);
            }
            break;

        case 17:
            functionCall_AST.setType(21);
            break;

        case 18:
            functionCall_AST.setType(18);
            break;

        case 19:
            // Code 19 changes nothing in the tree but makes isUpdating return true.
            needsContext = true;
            break;

        case 1:
            // The call becomes a VARIABLE (133) node bound to the innermost predicate's position
            // binding.
            symbol = variables.findVariable(POSITION_VAR);
            if(symbol == null)
            {
                throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, (new StringBuffer()).append("line ").append(functionCall_AST.getLine()).append(": position() only recognized within predicate").toString());
            } else
            {
                functionCall_AST.setType(133);
                functionCall_AST.leftExpr = symbol;
            }
            break;

        case 2:
            // The call becomes a VARIABLE node bound to the innermost predicate's size binding.
            symbol = variables.findVariable(sizeName);
            if(symbol == null)
            {
                throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, (new StringBuffer()).append("line ").append(functionCall_AST.getLine()).append(": last() only recognized within predicate").toString());
            } else
            {
                functionCall_AST.setType(133);
                functionCall_AST.leftExpr = symbol;
            }
            break;

        case 3:
            // Code 3 appends the context item as an extra last argument and requires one to be
            // bound.
            symbol = variables.findVariable(Expression);
            if(symbol == null)
            {
                throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, (new StringBuffer()).append("line ").append(functionCall_AST.getLine()).append(": implicit '.' used without context node").toString());
            } else
            {
                contextNode = (QueryAstNode)astFactory.create(133, "%$");
                contextNode.leftExpr = symbol;
                functionCall_AST.addChild(contextNode);
            }
            break;

        default:
            break;
        }
        functionCall_AST = (QueryAstNode)currentAST.root;
        returnAST = functionCall_AST;
    }

    /**
     * '()' yields EMPTYSEQ through optionalExpr; the parentheses leave no node, so '(a, b)' is
     * just the COMMA node.
     */
    public final void parenthesizedExpr() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode parenthesizedExpr_AST = null;
        match(59);
        optionalExpr();
        astFactory.addASTChild(currentAST, returnAST);
        match(60);
        parenthesizedExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = parenthesizedExpr_AST;
    }

    /**
     * Dispatches on the start token to the direct or computed constructor rules.
     */
    public final void constructor() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode constructor_AST = null;

        switch (LA(1))
        {
        case 147:
            directElementConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 162:
            cdataSection();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 165:
            directCommentConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 168:
            directPIConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 172:
        case 173:
            computedElementConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 174:
        case 175:
            computedAttributeConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 176:
            computedDocumentConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 177:
            computedTextConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 178:
        case 179:
            computedPIConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        case 180:
            computedCommentConstructor();
            astFactory.addASTChild(currentAST, returnAST);
            constructor_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = constructor_AST;
    }

    /**
     * UNORDERED root with one exprSingle child, ended by RBRACE.
     */
    public final void unorderedExpr() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode unorderedExpr_AST = null;
        QueryAstNode tmp195_AST = null;
        tmp195_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp195_AST);
        match(13);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        match(47);
        unorderedExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = unorderedExpr_AST;
    }

    /**
     * ORDERED root with one exprSingle child, ended by RBRACE.
     */
    public final void orderedExpr() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode orderedExpr_AST = null;
        QueryAstNode tmp197_AST = null;
        tmp197_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp197_AST);
        match(134);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        match(47);
        orderedExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = orderedExpr_AST;
    }

    /**
     * Reached only through validateExpr, which throws afterwards. A QNAME must be followed by at
     * least one '/ QNAME' pair, counted by _cnt177; the Ktype form allows zero.
     */
    public final void schemaContextLocation() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode schemaContextLocation_AST = null;
        switch (LA(1))
        {
        case 28:
            QueryAstNode tmp205_AST = null;
            tmp205_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp205_AST);
            match(28);
            int _cnt177 = 0;
            do
            {
                if(LA(1) != 109)
                    break;
                QueryAstNode tmp206_AST = null;
                tmp206_AST = (QueryAstNode)astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp206_AST);
                match(109);
                QueryAstNode tmp207_AST = null;
                tmp207_AST = (QueryAstNode)astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp207_AST);
                match(28);
                _cnt177++;
            } while(true);
            if(_cnt177 < 1)
                throw new NoViableAltException(LT(1), getFilename());
            schemaContextLocation_AST = (QueryAstNode)currentAST.root;
            break;

        case 141:
            QueryAstNode tmp199_AST = null;
            tmp199_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp199_AST);
            match(141);
            QueryAstNode tmp200_AST = null;
            tmp200_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp200_AST);
            match(142);
            QueryAstNode tmp201_AST = null;
            tmp201_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp201_AST);
            match(28);
            QueryAstNode tmp202_AST = null;
            tmp202_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp202_AST);
            match(143);
            do
            {
                if(LA(1) != 109)
                    break;
                QueryAstNode tmp203_AST = null;
                tmp203_AST = (QueryAstNode)astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp203_AST);
                match(109);
                QueryAstNode tmp204_AST = null;
                tmp204_AST = (QueryAstNode)astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp204_AST);
                match(28);
            } while(true);
            schemaContextLocation_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = schemaContextLocation_AST;
    }

    /**
     * Keeps one of the three validation mode tokens as a node.
     */
    public final void validateSchemaMode() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode validateSchemaMode_AST = null;
        switch (LA(1))
        {
        case 138:
            QueryAstNode tmp208_AST = null;
            tmp208_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp208_AST);
            match(138);
            validateSchemaMode_AST = (QueryAstNode)currentAST.root;
            break;

        case 139:
            QueryAstNode tmp209_AST = null;
            tmp209_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp209_AST);
            match(139);
            validateSchemaMode_AST = (QueryAstNode)currentAST.root;
            break;

        case 140:
            QueryAstNode tmp210_AST = null;
            tmp210_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp210_AST);
            match(140);
            validateSchemaMode_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = validateSchemaMode_AST;
    }

    /**
     * Kcontext followed by a location, or Kglobal alone.
     */
    public final void schemaContext() throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode schemaContext_AST = null;
        switch (LA(1))
        {
        case 144:
            QueryAstNode tmp211_AST = null;
            tmp211_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp211_AST);
            match(144);
            schemaContextLocation();
            astFactory.addASTChild(currentAST, returnAST);
            schemaContext_AST = (QueryAstNode)currentAST.root;
            break;

        case 145:
            QueryAstNode tmp212_AST = null;
            tmp212_AST = (QueryAstNode)astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp212_AST);
            match(145);
            schemaContext_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        returnAST = schemaContext_AST;
    }

	/**
	 * Parses a direct element. The namespace scope is saved first; attributeList may bind prefixes
	 * from xmlns attributes, and the start token records the scope that includes them. Attributes
	 * and content are joined into one COMMA sequence through appendNode, the end tag must repeat
	 * the start tag's name, and the saved scope is restored. The result is START_TAG_OPEN with
	 * children TAG_QNAME and that sequence.
	 */
	public final void directElementConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode elementConstructor_AST = null;
		Token  startToken = null;
		QueryAstNode startToken_AST = null;
		Token  nameToken = null;
		QueryAstNode nameToken_AST = null;
		QueryAstNode attr_AST = null;
		QueryAstNode e_AST = null;
		Token  spaceToken = null;
		QueryAstNode spaceToken_AST = null;
		QueryAstNode expr_AST = null;
		Token  endOpen = null;
		QueryAstNode endOpen_AST = null;
		Token  closeName = null;
		QueryAstNode closeName_AST = null;
		
		String opentag = null;
		String closetag = "";
		NamespaceBindings.Scope scope = null;
		
		
		startToken = LT(1);
		startToken_AST = (QueryAstNode)astFactory.create(startToken);
		match(147);
		nameToken = LT(1);
		nameToken_AST = (QueryAstNode)astFactory.create(nameToken);
		match(148);
		opentag = nameToken_AST.getText();
		// remember the scope, which we will reset at the end of this constructor
		scope = contextTracker.getScope();
		
		attributeList();
		attr_AST = (QueryAstNode)returnAST;
		elementConstructor_AST = (QueryAstNode)currentAST.root;
		elementConstructor_AST = attr_AST;
		
		currentAST.root = elementConstructor_AST;
		currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
			elementConstructor_AST.firstChild() : elementConstructor_AST;
		currentAST.advanceChildToEnd();
		// Taken after attributeList returns, so the element's own xmlns bindings are part of the
		// scope stored on the start token.
		startToken_AST.scope = contextTracker.getScope();
		
		switch ( LA(1)) {
		case 149:
		{
			QueryAstNode emptyTag_AST = null;
			emptyTag_AST = (QueryAstNode)astFactory.create(LT(1));
			match(149);
			break;
		}
		case 150:
		{
			QueryAstNode startContent_AST = null;
			startContent_AST = (QueryAstNode)astFactory.create(LT(1));
			match(150);
			_loop665:
			for (;;) {
				switch ( LA(1)) {
				case 46:
				{
					parenExpr();
					expr_AST = (QueryAstNode)returnAST;
					elementConstructor_AST = (QueryAstNode)currentAST.root;
					// Each enclosed expression is followed by an empty ELEMENT_CONTENT node: with
					// two attributes and '{$x}' the sequence is COMMA(attr1, attr2, $x, "").
					elementConstructor_AST = appendNode(elementConstructor_AST, expr_AST);
					elementConstructor_AST = appendNode(elementConstructor_AST, (QueryAstNode)astFactory.create(154,""));					
					currentAST.root = elementConstructor_AST;
					currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
						elementConstructor_AST.firstChild() : elementConstructor_AST;
					currentAST.advanceChildToEnd();
					break;
				}
				case 147:
				case 154:
				case 162:
				case 165:
				case 168:
				{
					elementContent();
					e_AST = (QueryAstNode)returnAST;
					elementConstructor_AST = (QueryAstNode)currentAST.root;
					elementConstructor_AST = appendNode(elementConstructor_AST, e_AST);
					currentAST.root = elementConstructor_AST;
					currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
						elementConstructor_AST.firstChild() : elementConstructor_AST;
					currentAST.advanceChildToEnd();
					break;
				}
				case 151:
				{
					spaceToken = LT(1);
					spaceToken_AST = (QueryAstNode)astFactory.create(spaceToken);
					match(151);
					elementConstructor_AST = (QueryAstNode)currentAST.root;
					// Boundary whitespace is dropped unless the boundary-space declaration asked
					// to preserve it; kept whitespace is retyped to ELEMENT_CONTENT.
					if(preserveBoundarySpace) {
					spaceToken_AST.setType(154);
					elementConstructor_AST = appendNode(elementConstructor_AST, spaceToken_AST);
					} 
					currentAST.root = elementConstructor_AST;
					currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
						elementConstructor_AST.firstChild() : elementConstructor_AST;
					currentAST.advanceChildToEnd();
					break;
				}
				default:
				{
					// Any other token ends the content, and it must be END_TAG_OPEN.
					break _loop665;
				}
				}
			}
			endOpen = LT(1);
			endOpen_AST = (QueryAstNode)astFactory.create(endOpen);
			match(152);
			closeName = LT(1);
			closeName_AST = (QueryAstNode)astFactory.create(closeName);
			match(148);
			closetag = closeName_AST.getText();
			
			QueryAstNode endTag_AST = null;
			endTag_AST = (QueryAstNode)astFactory.create(LT(1));
			match(153);
			// Names compare as raw text, so '<p:a>' closed by '</q:a>' fails even when p and q are
			// bound to the same namespace.
			if(!opentag.equals(closetag)) {
			throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR,
							"line "+endOpen_AST.getLine()+", column "+endOpen_AST.getColumn()+": expecting </"+opentag+">, found </"+closetag+">");
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		elementConstructor_AST = (QueryAstNode)currentAST.root;
		
		// Restored before the result is built, so xmlns bindings made on this tag do not reach
		// siblings or the rest of the query.
		contextTracker.setScope(scope);
		if(elementConstructor_AST == null) {
			// A tag with no attributes and no content gets EMPTYSEQ so the constructor always has
			// a content child.
			elementConstructor_AST = (QueryAstNode)astFactory.make( (new ASTArray(1)).add((QueryAstNode)astFactory.create(4,"EMPTYSEQ")));
		}
		
		elementConstructor_AST = (QueryAstNode)astFactory.make( (new ASTArray(3)).add(startToken_AST).add(nameToken_AST).add(elementConstructor_AST));
		currentAST.root = elementConstructor_AST;
		currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
			elementConstructor_AST.firstChild() : elementConstructor_AST;
		currentAST.advanceChildToEnd();
		returnAST = elementConstructor_AST;
	}
	
	/**
	 * XML_COMMENT_START, then the body, then XML_COMMENT_END; the body node is the result, an
	 * empty body node standing in when the comment is empty.
	 */
	public final void directCommentConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode xmlComment_AST = null;
		
		match(165);
		{
		switch ( LA(1)) {
		case 166:
		{
			QueryAstNode commentBody_AST = null;
			commentBody_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, commentBody_AST);
			match(166);
			break;
		}
		case 167:
		{
			// empty comment: use an empty body node
			xmlComment_AST = (QueryAstNode)currentAST.root;
			xmlComment_AST = (QueryAstNode)astFactory.create(166,"");
			currentAST.root = xmlComment_AST;
			currentAST.child = xmlComment_AST!=null &&xmlComment_AST.firstChild()!=null ?
				xmlComment_AST.firstChild() : xmlComment_AST;
			currentAST.advanceChildToEnd();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		xmlComment_AST = (QueryAstNode)currentAST.root;
		// Forbid comments that contain double hyphen ('--')
		if (xmlComment_AST.getText().indexOf("--") != -1) {
		    throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR,
		                             "line "+xmlComment_AST.getLine() +": " +
		                             "illegal XML comment, must not contain two adjacent hyphens ('--')." );
		}
		// The length check keeps charAt from reading index -1 on an empty body.
		if (xmlComment_AST.getText().length() >= 1 &&
		    xmlComment_AST.getText().charAt(xmlComment_AST.getText().length()-1) == '-') {
		    throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR,
		                             "line "+xmlComment_AST.getLine() +": " +
		                             "illegal XML comment, must not end in a hyphens ('-')." );
		}
		
		match(167);
		xmlComment_AST = (QueryAstNode)currentAST.root;
		returnAST = xmlComment_AST;
	}
	
	/**
	 * PI_TARGET becomes the root with the optional body as child; equalsIgnoreCase rejects 'xml',
	 * 'XML', 'Xml' and every other casing.
	 */
	public final void directPIConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode xmlProcessingInstruction_AST = null;
		Token  targetToken = null;
		QueryAstNode targetToken_AST = null;
		
		
		match(168);
		targetToken = LT(1);
		targetToken_AST = (QueryAstNode)astFactory.create(targetToken);
		astFactory.makeASTRoot(currentAST, targetToken_AST);
		match(169);
		if("xml".equalsIgnoreCase(targetToken_AST.getText()))
		throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR,
						"line "+targetToken_AST.getLine()+": target of processing instruction may not equal reserved target 'xml' (case ignorant).");
		// The target resolves with kind 1, so an unprefixed target gets a null namespace.
		targetToken_AST.qname = resolveQName(targetToken_AST.getText(), 1);
		
		{
		switch ( LA(1)) {
		case 170:
		{
			QueryAstNode piBody_AST = null;
			piBody_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, piBody_AST);
			match(170);
			break;
		}
		case 171:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(171);
		xmlProcessingInstruction_AST = (QueryAstNode)currentAST.root;
		returnAST = xmlProcessingInstruction_AST;
	}
	
	/**
	 * Returns the CDATA_CONTENTS node alone; the start and end tokens leave no nodes.
	 */
	public final void cdataSection() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode cdataSection_AST = null;
		
		match(162);
		QueryAstNode cdataBody_AST = null;
		cdataBody_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, cdataBody_AST);
		match(163);
		match(164);	
		cdataSection_AST = (QueryAstNode)currentAST.root;
		returnAST = cdataSection_AST;
	}
	
	/**
	 * Token 172 carries the element name in its own text, copied to label; token 173 takes the
	 * name as an expression child before the content. optionalExpr turns empty content into
	 * EMPTYSEQ, so a content child is always there. Both forms store the namespace scope.
	 */
	public final void computedElementConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedElementConstructor_AST = null;
		Token  nameToken = null;
		QueryAstNode nameToken_AST = null;
		
		switch ( LA(1)) {
		case 172:
		{
			nameToken = LT(1);
			nameToken_AST = (QueryAstNode)astFactory.create(nameToken);
			astFactory.makeASTRoot(currentAST, nameToken_AST);
			match(172);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			computedElementConstructor_AST.label = nameToken_AST.getText();
			computedElementConstructor_AST.scope = contextTracker.getScope();
			
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 173:
		{
			QueryAstNode keyword_AST = null;
			keyword_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, keyword_AST);
			match(173);
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			match(46);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			computedElementConstructor_AST.scope = contextTracker.getScope();
			
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = computedElementConstructor_AST;
	}
	
	/**
	 * Same two forms as computedElementConstructor: token 174 with the name in label, token 175
	 * with a name expression child, both with EMPTYSEQ for empty content and the namespace scope
	 * stored.
	 */
	public final void computedAttributeConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedAttributeConstructor_AST = null;
		Token  attrToken = null;
		QueryAstNode attrToken_AST = null;
		
		switch ( LA(1)) {
		case 174:
		{
			attrToken = LT(1);
			attrToken_AST = (QueryAstNode)astFactory.create(attrToken);
			astFactory.makeASTRoot(currentAST, attrToken_AST);
			match(174);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			computedAttributeConstructor_AST.label = attrToken_AST.getText();
			computedAttributeConstructor_AST.scope = contextTracker.getScope();
			
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 175:
		{
			QueryAstNode keyword_AST = null;
			keyword_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, keyword_AST);
			match(175);
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			match(46);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			computedAttributeConstructor_AST.scope = contextTracker.getScope();
			
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = computedAttributeConstructor_AST;
	}
	
	/**
	 * Unlike the other computed constructors its content is an exprSequence, so empty braces are a
	 * parse error, and no scope is stored.
	 */
	public final void computedDocumentConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedDocumentConstructor_AST = null;
		QueryAstNode keyword_AST = null;
		keyword_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, keyword_AST);
		match(176);
		exprSequence();
		astFactory.addASTChild(currentAST, returnAST);
		match(47);
		computedDocumentConstructor_AST = (QueryAstNode)currentAST.root;
		returnAST = computedDocumentConstructor_AST;
	}
	
	/**
	 * Empty braces leave the node without a child rather than adding EMPTYSEQ; the namespace scope
	 * is stored either way.
	 */
	public final void computedTextConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedTextConstructor_AST = null;
		QueryAstNode keyword_AST = null;
		keyword_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, keyword_AST);
		match(177);
		{
		switch ( LA(1)) {
		case 13:
		case 28:
		case 30:
		case 48:
		case 50:
		case 52:
		case 59:
		case 65:
		case 66:
		case 68:
		case 72:
		case 97:
		case 98:
		case 99:
		case 107:
		case 109:
		case 110:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 47:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(47);
		computedTextConstructor_AST = (QueryAstNode)currentAST.root;
		computedTextConstructor_AST.scope = contextTracker.getScope();
		
		computedTextConstructor_AST = (QueryAstNode)currentAST.root;
		returnAST = computedTextConstructor_AST;
	}
	
	/**
	 * Token 178 resolves the target in its own text with kind 1 into qname; token 179 takes a name
	 * expression child and an optional content child and stores the scope. Empty content adds no
	 * child in either form.
	 */
	public final void computedPIConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedXmlProcessingInstructionConstructor_AST = null;
		Token  piToken = null;
		QueryAstNode piToken_AST = null;
		
		switch ( LA(1)) {
		case 178:
		{
			piToken = LT(1);
			piToken_AST = (QueryAstNode)astFactory.create(piToken);
			astFactory.makeASTRoot(currentAST, piToken_AST);
			match(178);
			{
			switch ( LA(1)) {
			case 13:
			case 28:
			case 30:
			case 48:
			case 50:
			case 52:
			case 59:
			case 65:
			case 66:
			case 68:
			case 72:
			case 97:
			case 98:
			case 99:
			case 107:
			case 109:
			case 110:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 130:
			case 131:
			case 132:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
			case 140:
			case 146:
			case 147:
			case 162:
			case 165:
			case 168:
			case 172:
			case 173:
			case 174:
			case 175:
			case 176:
			case 177:
			case 178:
			case 179:
			case 180:
			case 181:
			case 182:
			case 183:
			case 190:
			case 191:
			case 193:
			{
				exprSequence();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 47:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(47);
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			computedXmlProcessingInstructionConstructor_AST.qname = resolveQName(piToken_AST.getText(), 1);
			
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 179:
		{
			QueryAstNode keyword_AST = null;
			keyword_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, keyword_AST);
			match(179);
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			match(46);
			{
			switch ( LA(1)) {
			case 13:
			case 28:
			case 30:
			case 48:
			case 50:
			case 52:
			case 59:
			case 65:
			case 66:
			case 68:
			case 72:
			case 97:
			case 98:
			case 99:
			case 107:
			case 109:
			case 110:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 130:
			case 131:
			case 132:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
			case 140:
			case 146:
			case 147:
			case 162:
			case 165:
			case 168:
			case 172:
			case 173:
			case 174:
			case 175:
			case 176:
			case 177:
			case 178:
			case 179:
			case 180:
			case 181:
			case 182:
			case 183:
			case 190:
			case 191:
			case 193:
			{
				exprSequence();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 47:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(47);
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			computedXmlProcessingInstructionConstructor_AST.scope = contextTracker.getScope();
			
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = computedXmlProcessingInstructionConstructor_AST;
	}
	
	/**
	 * Content is optional; optionalExpr gives EMPTYSEQ for empty braces, and the namespace scope
	 * is stored.
	 */
	public final void computedCommentConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedXmlCommentConstructor_AST = null;
		QueryAstNode keyword_AST = null;
		keyword_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, keyword_AST);
		match(180);
		optionalExpr();
		astFactory.addASTChild(currentAST, returnAST);
		match(47);
		computedXmlCommentConstructor_AST = (QueryAstNode)currentAST.root;
		computedXmlCommentConstructor_AST.scope = contextTracker.getScope();
		
		computedXmlCommentConstructor_AST = (QueryAstNode)currentAST.root;
		returnAST = computedXmlCommentConstructor_AST;
	}
	
	/**
	 * Parses the attributes of a start tag recursively: each must be preceded by WHITESPACE (155),
	 * and the list ends at EMPTY_TAG_CLOSE or START_TAG_CLOSE, for which null is returned. One
	 * attribute yields VALUE_INDICATOR with children name and value; more yield COMMA(first,
	 * rest), nested to the right, as COMMA(a1, COMMA(a2, a3)).
	 */
	public final void attributeList() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode attributeList_AST = null;
		Token  nameToken = null;
		QueryAstNode nameToken_AST = null;
		Token  eqToken = null;
		QueryAstNode eqToken_AST = null;
		QueryAstNode list_AST = null;
		
		switch ( LA(1)) {
		case 149:
		case 150:
		{
			break;
		}
		case 155:
		{
			match(155);
			switch ( LA(1)) {
			case 148:
			{
				nameToken = LT(1);
				nameToken_AST = (QueryAstNode)astFactory.create(nameToken);
				match(148);
				{
				switch ( LA(1)) {
				case 155:
				{
					// Whitespace may appear on either side of '='.
					match(155);
					break;
				}
				case 156:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				eqToken = LT(1);
				eqToken_AST = (QueryAstNode)astFactory.create(eqToken);
				match(156);
				{
				switch ( LA(1)) {
				case 46:
				case 157:
				case 159:
				{
					break;
				}
				case 155:
				{
					match(155);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				switch ( LA(1)) {
				case 46:
				{
					parenExpr();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 157:
				case 159:
				{
					attributeValue();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				// Only the value was added to currentAST, so root here is the value's tree.
				attributeList_AST = (QueryAstNode)currentAST.root;
				
				String qname = nameToken_AST.getText();
				String prefix = null;
				// 'xmlns' sets the empty prefix and 'xmlns:p' sets p; other names leave prefix
				// null and bind nothing.
				if(qname.equals("xmlns")) {
				prefix = "";
				} 
				if(qname.startsWith("xmlns:")) {
				prefix = qname.substring("xmlns:".length());
				}
				// namespace declarations bind their prefix in the current scope
				if(prefix != null) {
				// A namespace value must be a single ATTRIBUTE_CONTENT node, whose text becomes
				// the namespace; an enclosed expression or literal text mixed with one is
				// rejected.
				if(attributeList_AST.getType() != 161) {
				throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR,
								 "line "+eqToken_AST.getLine()+": xmlns attributes must have literal values");
				}
				contextTracker.bindPrefix(prefix, attributeList_AST.getText());
				}
				// The remaining attributes are parsed after this binding, and every attribute's
				// scope is read after them, so a declaration reaches all attributes of its tag.
				attributeList();
				list_AST = (QueryAstNode)returnAST;
				// The name and '=' tokens, unattached so far, become the attribute node's children
				// together with the value.
				QueryAstNode attr = (QueryAstNode)astFactory.make( (new ASTArray(3)).add(eqToken_AST).add(nameToken_AST).add(attributeList_AST));
				attr.scope = contextTracker.getScope();
				attributeList_AST = list_AST == null ? attr :
				(QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(45,",")).add(attr).add(list_AST));
				
				currentAST.root = attributeList_AST;
				currentAST.child = attributeList_AST!=null &&attributeList_AST.firstChild()!=null ?
					attributeList_AST.firstChild() : attributeList_AST;
				currentAST.advanceChildToEnd();
				attributeList_AST = (QueryAstNode)currentAST.root;
				returnAST = attributeList_AST;
				return;
			}
			case 149:
			case 150:
			{
				attributeList_AST = (QueryAstNode)currentAST.root;
				returnAST = attributeList_AST;
				return;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		attributeList_AST = (QueryAstNode)currentAST.root;
		returnAST = attributeList_AST;
	}

	/**
	 * One piece of element content; a nested element recurses into directElementConstructor, so
	 * the namespace scopes saved there nest with the elements.
	 */
	public final void elementContent() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode elementContent_AST = null;

		switch (LA(1)) {
		case 147: { // START_TAG_OPEN
			directElementConstructor();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 154: { // ELEMENT_CONTENT
			QueryAstNode tmp266_AST = null;
			tmp266_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp266_AST);
			match(154);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 162: { // CDATA_START
			cdataSection();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 165: { // XML_COMMENT_START
			directCommentConstructor();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 168: { // PI_START
			directPIConstructor();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = elementContent_AST;
	}

	/**
	 * Either quote kind; the matching close token, 158 or 160, must end the value.
	 */
	public final void attributeValue() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode attributeValue_AST = null;

		switch (LA(1)) {
		case 157: { // OPEN_QUOTE
			match(157);
			attributeValueContents();
			astFactory.addASTChild(currentAST, returnAST);
			match(158);
			attributeValue_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 159: { // OPEN_APOS
			match(159);
			attributeValueContents();
			astFactory.addASTChild(currentAST, returnAST);
			match(160);
			attributeValue_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = attributeValue_AST;
	}

	/**
	 * Collects literal pieces and enclosed expressions into a sequence with appendToSequence: a
	 * single literal piece is returned as its ATTRIBUTE_CONTENT node, which attributeList needs
	 * for xmlns values, and more pieces give a COMMA node. Each enclosed expression is followed by
	 * an empty ATTRIBUTE_CONTENT node.
	 */
	public final void attributeValueContents() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode attributeValueContentList_AST = null;
		Token a1 = null;
		QueryAstNode a1_AST = null;
		QueryAstNode a2_AST = null;

		switch (LA(1)) {
		case 46: // LBRACE
		case 161: { // ATTRIBUTE_CONTENT
			{
				int _cnt196 = 0;
				for (;;) {
					switch (LA(1)) {
					case 46: {
						parenExpr();
						a2_AST = (QueryAstNode) returnAST;
						attributeValueContentList_AST = (QueryAstNode) currentAST.root;
						attributeValueContentList_AST = appendToSequence(attributeValueContentList_AST, a2_AST);
						attributeValueContentList_AST = appendToSequence(attributeValueContentList_AST, (QueryAstNode) astFactory.create(161, ""));
						currentAST.root = attributeValueContentList_AST;
						currentAST.child = attributeValueContentList_AST != null && attributeValueContentList_AST.firstChild() != null ? attributeValueContentList_AST
								.firstChild()
								: attributeValueContentList_AST;
						currentAST.advanceChildToEnd();
						break;
					}
					case 161: {
						a1 = LT(1);
						a1_AST = (QueryAstNode) astFactory.create(a1);
						match(161);
						attributeValueContentList_AST = (QueryAstNode) currentAST.root;
						attributeValueContentList_AST = appendToSequence(attributeValueContentList_AST, a1_AST);
						currentAST.root = attributeValueContentList_AST;
						currentAST.child = attributeValueContentList_AST != null && attributeValueContentList_AST.firstChild() != null ? attributeValueContentList_AST
								.firstChild()
								: attributeValueContentList_AST;
						currentAST.advanceChildToEnd();
						break;
					}
					default: {
						// Returns as soon as a token other than a piece follows at least one
						// piece.
						if (_cnt196 >= 1) {
							returnAST = attributeValueContentList_AST;
							return;
						}
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					_cnt196++;
				}
			}
		}
		case 158: // CLOSE_QUOTE
		case 160: { // CLOSE_APOS
			// an empty attribute value becomes the empty sequence
			attributeValueContentList_AST = (QueryAstNode) currentAST.root;
			attributeValueContentList_AST = (QueryAstNode) astFactory.make(new ASTArray(1).add((QueryAstNode) astFactory.create(4, "()")));
			currentAST.root = attributeValueContentList_AST;
			currentAST.child = attributeValueContentList_AST != null && attributeValueContentList_AST.firstChild() != null ? attributeValueContentList_AST
					.firstChild()
					: attributeValueContentList_AST;
			currentAST.advanceChildToEnd();
			attributeValueContentList_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = attributeValueContentList_AST;
	}

	/**
	 * The type name resolves with kind 3, so an unprefixed name gets no namespace; typeCodeOf maps
	 * it to an opcode, and -1 marks an unknown type, reported with its line.
	 */
	public final void atomicType() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode atomicType_AST = null;
		QueryAstNode tmp272_AST = null;
		tmp272_AST = (QueryAstNode) astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp272_AST);
		match(28);
		atomicType_AST = (QueryAstNode) currentAST.root;

		// look up the type code of the named type
		atomicType_AST.qname = resolveQName(atomicType_AST.getText(), 3);
		atomicType_AST.opcode = SimpleValue.typeCodeOf(atomicType_AST.qname);
		if (atomicType_AST.opcode == -1) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + atomicType_AST.getLine() + ": unknown type "
					+ atomicType_AST.qname + " in a type expression");
		}

		atomicType_AST = (QueryAstNode) currentAST.root;
		returnAST = atomicType_AST;
	}

	/**
	 * Every item type ends as an ITEM (20) node with an opcode: the atomic type's code for a
	 * QNAME, otherwise 500 for element(), 501 attribute(), 502 node(), 503
	 * processing-instruction(), 504 comment(), 505 text(), 506 document-node() and 507 item().
	 * Element, attribute and document tests also pass on their qname.
	 */
	public final void itemType() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode itemType_AST = null;
		QueryAstNode d_AST = null;
		QueryAstNode e_AST = null;
		QueryAstNode a_AST = null;
		Token s = null;
		QueryAstNode s_AST = null;

		switch (LA(1)) {
		case 28: { // QNAME
			atomicType();
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 129: { // Kprocessing_instructionType
			QueryAstNode tmp276_AST = null;
			tmp276_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp276_AST);
			match(129);
			{
				switch (LA(1)) {
				case 30: { // STRING_LITERAL
					s = LT(1);
					s_AST = (QueryAstNode) astFactory.create(s);
					match(30);
					itemType_AST = (QueryAstNode) currentAST.root;
					// A processing-instruction target is kept as an ExpandedName with an empty first part
					// and a null second part.
					itemType_AST.qname = new ExpandedName("", null, s_AST.getText());
					break;
				}
				case 60: {
					break;
				}
				default: {
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
			}
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 503;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 130: { // KcommentType
			QueryAstNode tmp278_AST = null;
			tmp278_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp278_AST);
			match(130);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 504;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 131: { // KtextType
			QueryAstNode tmp280_AST = null;
			tmp280_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp280_AST);
			match(131);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 505;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 132: { // KnodeType
			QueryAstNode tmp274_AST = null;
			tmp274_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp274_AST);
			match(132);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 502;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 189: { // KitemType
			QueryAstNode tmp273_AST = null;
			tmp273_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp273_AST);
			match(189);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 507;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 190: { // KdocumentType
			documentTest();
			d_AST = (QueryAstNode) returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.qname = d_AST.qname;
			itemType_AST.opcode = 506;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 191: { // KelementType
			elementTest();
			e_AST = (QueryAstNode) returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.qname = e_AST.qname;
			itemType_AST.opcode = 500;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 193: { // KattributeType
			attributeTest();
			a_AST = (QueryAstNode) returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.qname = a_AST.qname;
			itemType_AST.opcode = 501;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = itemType_AST;
	}

	/**
	 * Returns the indicator token; sequenceType maps its type to a variant.
	 */
	public final void occurrenceIndicator() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode occurrenceIndicator_AST = null;

		switch (LA(1)) {
		case 97: { // PLUS
			QueryAstNode tmp283_AST = null;
			tmp283_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp283_AST);
			match(97);
			occurrenceIndicator_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 99: { // STAR
			QueryAstNode tmp282_AST = null;
			tmp282_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp282_AST);
			match(99);
			occurrenceIndicator_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 187: { // QMARK
			QueryAstNode tmp284_AST = null;
			tmp284_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp284_AST);
			match(187);
			occurrenceIndicator_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = occurrenceIndicator_AST;
	}

	/**
	 * A QNAME, STAR or WILDCARD token kept unresolved; callers resolve its text with the kind they
	 * need.
	 */
	public final void typeName() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode typeName_AST = null;

		switch (LA(1)) {
		case 28: { // QNAME
			QueryAstNode tmp285_AST = null;
			tmp285_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp285_AST);
			match(28);
			typeName_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 99: { // STAR
			QueryAstNode tmp287_AST = null;
			tmp287_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp287_AST);
			match(99);
			typeName_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 128: { // WILDCARD
			QueryAstNode tmp286_AST = null;
			tmp286_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp286_AST);
			match(128);
			typeName_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = typeName_AST;
	}

	/**
	 * LPAR then zero or more comma-separated parameters, wrapped in PARAMLIST (5); with no
	 * parameters the PARAMLIST node has no children. The token after the list is left for
	 * functionDecl.
	 */
	public final void paramList() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode paramList_AST = null;

		match(59);
		{
			switch (LA(1)) {
			case 50: { // DOLLAR
				param();
				astFactory.addASTChild(currentAST, returnAST);
				{
					_loop374: do {
						if ((LA(1) == 45)) { // COMMA
							match(45);
							param();
							astFactory.addASTChild(currentAST, returnAST);
						} else {
							break _loop374;
						}

					} while (true);
				}
				break;
			}
			case 41:
			case 46:
			case 60:
			case 199: {
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		paramList_AST = (QueryAstNode) currentAST.root;
		paramList_AST = (QueryAstNode) astFactory.make(new ASTArray(2).add((QueryAstNode) astFactory.create(5, "PARAMLIST")).add(paramList_AST));
		currentAST.root = paramList_AST;
		currentAST.child = paramList_AST != null && paramList_AST.firstChild() != null ? paramList_AST.firstChild() : paramList_AST;
		currentAST.advanceChildToEnd();
		paramList_AST = (QueryAstNode) currentAST.root;
		returnAST = paramList_AST;
	}

	/**
	 * DOLLAR and a BINDVAR node whose leftExpr is set to the parameter's binding, declared in the
	 * scope functionDecl pushed so the body can use it; an optional 'as' type is parsed and
	 * dropped.
	 */
	public final void param() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode param_AST = null;
		QueryAstNode q_AST = null;
		QueryAstNode d_AST = null;

		match(50);
		bindVar();
		q_AST = (QueryAstNode) returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
			switch (LA(1)) {
			case 71: { // Kas
				match(71);
				sequenceType();
				d_AST = (QueryAstNode) returnAST;
				break;
			}
			case 41:
			case 45:
			case 46:
			case 60:
			case 199: {
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		String v = q_AST.getText();
		q_AST.leftExpr = variables.declareVariable(resolveName(v), false);
		param_AST = (QueryAstNode) currentAST.root;
		returnAST = param_AST;
	}

	/**
	 * Index i names token and node type i; the number literals throughout this parser index into
	 * this list, so 28 is QNAME, 45 COMMA and 133 VARIABLE.
	 */
	public static final String[] _tokenNames = { "<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "EMPTYSEQ", "PARAMLIST", "PATHSTEP",
			"PREDICATE", "LASTPREDICATE", "DOCUMENT", "UNARY_MINUS", "UNARY_PLUS", "BINDVAR", "UNORDERED", "NOT", "EXISTS", "EMPTY", "GROUP_BY",
			"DISTINCT_VALUES", "FTS", "ITEM", "METADATA", "TUPLE_BINDER", "ORDER_SPEC", "ORDER_INSTRUCTION", "CONTEXT_ACCESS", "SEMICOLON",
			"Kmodule_namespace", "QNAME", "EQUALS", "STRING_LITERAL", "Kxquery_version", "Kdeclare_option", "Kdeclare_base_uri", "Kimport_schema",
			"Kat_stringLiteral", "Knamespace", "Kdefault_element", "Kimport_module", "Kdefine_variable", "COLON_EQUALS", "Kexternal",
			"Kvalidation_lax", "Kvalidation_strict", "Kvalidation_skip", "COMMA", "LBRACE", "RBRACE", "Kfor", "Kat", "DOLLAR", "Kin", "Klet",
			"Kwhere", "Kstable", "Korder_by", "Kascending", "Kdescending", "Kascending_if", "LPAR", "RPAR", "Kempty_greatest", "Kempty_least",
			"Kcollation", "Kreturn", "Ksome", "Kevery", "Ksatisfies", "Ktypeswitch", "Kdefault", "Kcase", "Kas", "Kif", "Kthen", "Kelse", "Kor",
			"Kand", "Kinstanceof", "Ktreat_as", "Kcastable_as", "Kcast_as", "NOT_EQUALS", "LT", "LT_EQUALS", "GT", "GT_EQUALS", "Keq", "Kne",
			"Klt", "Kle", "Kgt", "Kge", "Kis", "Kisnot", "LT_LT", "GT_GT", "Kto", "PLUS", "MINUS", "STAR", "Kdiv", "Kidiv", "Kmod", "VBAR",
			"Kunion", "Kintersect", "Kexcept", "EXT_KEY", "EXT_CONTENT", "SLASH", "SLASH_SLASH", "LBRACK", "RBRACK", "DOT", "DOT_DOT", "AT",
			"Kattribute_axis", "Kself_axis", "Kchild_axis", "Kdescendant_axis", "Kdescendant_or_self_axis", "Kparent_axis", "Kancestor_axis",
			"Kancestor_or_self_axis", "Kfollowing_axis", "Kfollowing_sibling_axis", "Kpreceding_axis", "Kpreceding_sibling_axis", "WILDCARD",
			"Kprocessing_instructionType", "KcommentType", "KtextType", "KnodeType", "VARIABLE", "ORDERED", "Kvalidate_lbrace",
			"Kvalidate_global", "Kvalidate_context", "Kvalidate_lax", "Kvalidate_strict", "Kvalidate_skip", "Ktype", "LPAREN", "RPAREN",
			"Kcontext", "Kglobal", "FUNCTION_NAME", "START_TAG_OPEN", "TAG_QNAME", "EMPTY_TAG_CLOSE", "START_TAG_CLOSE", "BOUNDARY_WHITESPACE",
			"END_TAG_OPEN", "END_TAG_CLOSE", "ELEMENT_CONTENT", "WHITESPACE", "VALUE_INDICATOR", "OPEN_QUOTE", "CLOSE_QUOTE", "OPEN_APOS",
			"CLOSE_APOS", "ATTRIBUTE_CONTENT", "CDATA_START", "CDATA_CONTENTS", "CDATA_END", "XML_COMMENT_START", "XML_COMMENT_CONTENTS",
			"XML_COMMENT_END", "PI_START", "PI_TARGET", "PI_CONTENTS", "PI_END", "KelementConstructorQName", "KelementConstructor",
			"KattributeConstructorQName", "KattributeConstructor", "KdocumentConstructor", "KtextConstructor", "KpiConstructorQName",
			"KpiConstructor", "KcommentConstructor", "INTEGER", "DECIMAL", "DOUBLE", "Kdeclare_namespace", "Kdefault_function",
			"Kdefault_collation", "QMARK", "KemptySequence", "KitemType", "KdocumentType", "KelementType", "Knillable", "KattributeType",
			"Kdeclare_boundary_space", "Kpreserve", "Kstrip", "Kdeclare_construction", "Kdefine_function", "KfuncAs" };

	/**
	 * Leaves no per-token class map, so the ASTFactory built in the constructor receives null from
	 * getTokenTypeToASTClassMap.
	 */
	public void resetTokenAstClassMap() {
		tokenTypeToASTClassMap = null;
	}

	/**
	 * Bit table for followSet1, read through antlr BitSet.member; each long covers 64 token types,
	 * word i holding types 64*i to 64*i+63, and unset words stay 0. prolog loops while the
	 * lookahead is a member.
	 */
	private static final long[] followSet1Bits() {
		long[] data = new long[8];
		data[0] = 31778463023104L;
		data[2] = 504403158265495552L;
		data[3] = 100L;
		return data;
	}

	public static final BitSet followSet1 = new BitSet(followSet1Bits());

	/**
	 * Same data that comparisonOperatorTokenData returns for comparisonOperatorTokens.
	 */
	private static final long[] comparisonOpsBits() {
		long[] data = { 536870912L, 4294836224L, 0L, 0L };
		return data;
	}

	public static final BitSet comparisonOps = new BitSet(comparisonOpsBits());

	/**
	 * Same data that slashStepStartTokenData returns for slashStepStartTokens.
	 */
	private static final long[] followSet3Bits() {
		long[] data = new long[8];
		data[0] = 577586653552451584L;
		data[1] = -562915593682944L;
		data[2] = -4539644762444267425L;
		data[3] = 2L;
		return data;
	}

	public static final BitSet followSet3 = new BitSet(followSet3Bits());

	/**
	 * Same data that slashFollowTokenData returns for slashFollowTokens.
	 */
	private static final long[] exprStartTokensBits() {
		long[] data = { -580506954489659390L, 290271069731945L, 0L, 0L };
		return data;
	}

	public static final BitSet exprStartTokens = new BitSet(exprStartTokensBits());
}
