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

public class XPathParser extends LLkParser
 {

    public static final BitSet followSet1 = new BitSet(makeFollowData1());

    public static final BitSet comparisonOps = new BitSet(makeFollowData2());

    public static final BitSet followSet3 = new BitSet(makeFollowData3());

    public static final BitSet exprStartTokens = new BitSet(makeFollowData4());

    public static final QName3 contextItemName = new QName3("", "", "%$");

    public static final QName3 POSITION_VAR = new QName3("", "", "%position");

    public static final QName3 sizeName = new QName3("", "", "%size");

    private final VariableScope variables = new VariableScope();

    /**
     * Used for unprefixed names resolved with type 2. Replaced by the type 185 form of
     * defaultNamespaceDecl.
     */
    private String defaultElementNamespace = "http://www.w3.org/2003/05/xpath-functions";

    private NamespaceBindings contextTracker = new NamespaceBindings();

    private DebugOptions staticContext = new DebugOptions();

    private boolean preserveBoundarySpace = false;

    private boolean needsContext = false;

    public Map<String, XQueryFunctionModule> importedModules = new HashMap<String, XQueryFunctionModule>();

    public ModuleImportResolver moduleResolver;

    public boolean isUpdating()
    {
        // Returns true when the flag is set or any imported module reports that it modifies. With
        // no imports the flag alone decides.
        if(needsContext)
            return true;
        for(XQueryFunctionModule query : (importedModules.values()))
            if(query.isModifying())
                return true;

        return needsContext;
    }

    /**
     * Follows childAt(2) down to the first node where it is null and adds child there, so repeated
     * calls extend the same chain at its end.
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
        // Types 48 and 52 contribute leftExpr and rightExpr (rightExpr only when present). Type 53
        // contributes nothing but is walked through. Type 22 ends the walk, and any other type is
        // rejected.
        if(forClauses.getType() == 48 || forClauses.getType() == 52)
        {
            vars.add(forClauses.leftExpr);
            if(forClauses.rightExpr != null)
                vars.add(forClauses.rightExpr);
        } else
        if(forClauses.getType() == 22)
        {
            forClauses.setBinderVars(vars);
            return vars;
        } else
        if(forClauses.getType() != 53)
        {
            throw new MinetraException(2, "malformed order by query tree");
        }
        // The clause chain continues through childAt(2). Recursion depth equals the chain length.
        QueryAstNode rightChild = forClauses.childAt(2);
        if(rightChild != null)
            return collectOrderVars(rightChild, vars);
        // When the chain ends without a binder, a new type 22 node is added to the last clause.
        // After this call every chain ends in a binder holding all collected variables.
        QueryAstNode tupleBinder = new QueryAstNode(forClauses.getSetting(), 22, "tuple binder");
        tupleBinder.setBinderVars(vars);
        forClauses.addChild(tupleBinder);
        return vars;
    }

    private ArrayList<NameBinding> collectVarRefs(QueryAstNode ast, ArrayList<NameBinding> vars)
    {
        if(vars == null)
            vars = new ArrayList<NameBinding>();
        // Collects depth first in document order and keeps duplicates, so a variable referenced
        // twice appears twice.
        if(ast.getType() == 133)
            vars.add(ast.leftExpr);
        for(QueryAstNode child = ast.firstChild(); child != null; child = child.nextSibling())
            collectVarRefs(child, vars);

        return vars;
    }

    // Removes clauses whose variables are not in usedVars and returns them as a chain.
    private QueryAstNode pruneUnused(QueryAstNode origTree, ArrayList<NameBinding> usedVars)
    {
        if(origTree == null)
            return null;
        if(origTree.getType() == 22)
            return null;
        QueryAstNode unusedAtt = null;
        QueryAstNode nextAST = origTree.childAt(2);
        // A clause is kept if either of its bound variables is used. For example, a clause binding
        // a variable and a position variable survives when only the position variable is
        // referenced.
        boolean used = usedVars.contains(origTree.leftExpr) || usedVars.contains(origTree.rightExpr);
        if(!used)
        {
            // The copy keeps the removed clause's payload, and origTree is examined again because
            // it now holds the next clause.
            unusedAtt = origTree.copy();
            origTree.copyFrom(nextAST);
            QueryAstNode nextUnused = pruneUnused(origTree, usedVars);
            // Removed clauses are chained by setting the next sibling of each copy's first child.
            // The last copy gets null once the type 22 end is reached.
            unusedAtt.firstChild().setNextSibling(nextUnused);
        } else
        {
            unusedAtt = pruneUnused(nextAST, usedVars);
        }
        return unusedAtt;
    }

    public XPathParser(TokenStream lexer, ModuleImportResolver resolver)
    {
        // Uses one token of lookahead.
        this(lexer, 1);
        moduleResolver = resolver;
    }

    public AST parse()
        throws ANTLRException
    {
        module();
        AST ast = getAST();
        return ast;
    }

    private QName3 resolveName(String qname)
    {
        return resolveQName(qname, 3);
    }

    private QName3 resolveQName(String qname, int type)
    {
        String uri = null;
        // Only the first colon splits the name, so "a:b:c" gives prefix "a" and local part "b:c".
        int colon = qname.indexOf(':');
        if(colon == -1)
        {
            // A bare "*" becomes a wildcard in both namespace and local part, whatever the type.
            if(qname.equals("*"))
                return new QName3("", "*", "*");
            // Type 0 uses the URI bound to the empty prefix, types 1 and 3 use no namespace, and
            // type 2 uses defaultElementNamespace. Any other type leaves the URI null.
            switch(type)
            {
            case 0:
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
            return new QName3("", uri, qname);
        }
        String prefix = qname.substring(0, colon);
        // A "*" prefix is kept as the wildcard URI "*" without lookup. Any other prefix must
        // already be bound, so only declarations parsed earlier are visible.
        uri = !prefix.equals("*") ? contextTracker.resolvePrefix(prefix) : "*";
        if(uri == null)
            throw new MinetraException(3901, (new StringBuffer()).append("Unbound namespace prefix used in ").append(qname).toString());
        String local = qname.substring(colon + 1);
        return new QName3(prefix, uri, local);
    }

    private QueryAstNode appendOperand(QueryAstNode top, QueryAstNode expr)
    {
        // The first operand is returned unwrapped. The second wraps both in a new type 45 node,
        // and later operands are added to it flat. For example, a, b, c gives one node with three
        // children. A top that already has type 45 is extended, not wrapped.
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

    public DebugOptions getStaticContext()
    {
        return staticContext;
    }

    // Shallow comparison of two nodes by type and by the type-specific payload.
    public static boolean sameTree(QueryAstNode left, QueryAstNode right)
    {
        // Compares only the two given nodes, never their children. Types not listed compare equal
        // whatever their payload.
        if(left == right)
            return true;
        if((left == null) ^ (right == null))
            return false;
        if(left.getType() != right.getType())
            return false;
        switch(left.getType())
        {
        case 28:
        case 107:
            return left.qname.equals(right.qname);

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

        // Variable references match when they point at the same binding object. Two different
        // non-null bindings match only when both texts are "%$", the local name of
        // contextItemName.
        case 133:
            if(left.leftExpr == right.leftExpr)
                return true;
            if(left.leftExpr == null ^ right.leftExpr == null)
                return false;
            if(left.getText().equals("%$") && right.getText().equals("%$"))
                return true;
            return false;

        case 172:
        case 174:
        case 178:
            return left.label.equals(right.label);
        }
        return true;
    }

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
        // The version declaration is optional and ends with token 26. Every token that can start
        // either module kind also appears here, type 27 included, so a library module may follow a
        // version declaration.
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
            astFactory.addASTChild(currentAST, returnAST);
            match(26);
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // Type 27 starts a library module, and every other listed token starts a main module.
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
        module_AST = (QueryAstNode)currentAST.root;
        returnAST = module_AST;
    }

    public final void versionDecl()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode version_AST = null;
        QueryAstNode tmp2_AST = null;
        tmp2_AST = (QueryAstNode)astFactory.create(LT(1));
        // The created node is not attached, so the returned AST is null.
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
        // A main module is rejected while the resolver is compiling an import, because an imported
        // file must be a library module.
        if(moduleResolver != null && moduleResolver.hasImport())
            throw new MinetraException(3901, "Imported module is not a library module");
        prolog();
        astFactory.addASTChild(currentAST, returnAST);
        queryBody();
        astFactory.addASTChild(currentAST, returnAST);
        mainModule_AST = (QueryAstNode)currentAST.root;
        returnAST = mainModule_AST;
    }

    public final void libraryModule()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode libraryModule_AST = null;
        // The mirror rule: a library module is accepted only while an import is being resolved.
        if(moduleResolver == null || !moduleResolver.hasImport())
            throw new MinetraException(3901, "Query is a library module");
        moduleDecl();
        astFactory.addASTChild(currentAST, returnAST);
        prolog();
        astFactory.addASTChild(currentAST, returnAST);
        libraryModule_AST = (QueryAstNode)currentAST.root;
        returnAST = libraryModule_AST;
    }

    public final void prolog()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode prolog_AST = null;
        // Loops while the lookahead is in followSet1, and each declaration must end with token 26.
        // A new declaration token has to be added both to followSet1 and to the switch, or the
        // loop raises NoViableAltException.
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
                throw new NoViableAltException(LT(1), getFilename());
            }
            match(26);
        }
        prolog_AST = (QueryAstNode)currentAST.root;
        returnAST = prolog_AST;
    }

    public final void queryBody()
        throws RecognitionException, TokenStreamException
    {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode queryBody_AST = null;
        optionalExpr();
        astFactory.addASTChild(currentAST, returnAST);
        // Token type 1 is the ANTLR end of input, so the body must consume the whole query.
        match(1);
        queryBody_AST = (QueryAstNode)currentAST.root;
        returnAST = queryBody_AST;
    }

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
        // The module declaration consumes its own terminator, unlike prolog declarations, whose
        // terminator prolog() matches.
        match(26);
        moduleDecl_AST = (QueryAstNode)currentAST.root;

        // The prefix is bound before the prolog is parsed, so prolog declarations can use it. The
        // keyword node is returned with the namespace URI as its text.
        contextTracker.bindPrefix(qn_AST.getText(), ns_AST.getText());
        kns_AST.setText(ns_AST.getText());
        moduleDecl_AST = kns_AST;
        currentAST.root = moduleDecl_AST;
        currentAST.child = moduleDecl_AST == null || moduleDecl_AST.firstChild() == null ? moduleDecl_AST : moduleDecl_AST.firstChild();
        currentAST.advanceChildToEnd();
        returnAST = moduleDecl_AST;
    }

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

        // The only effect is the binding, and the returned AST is null. Because names are resolved
        // while parsing, the binding applies only to names parsed after it.
        contextTracker.bindPrefix(p.getText(), l1.getText());
        returnAST = namespaceDecl_AST;
    }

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
            // A later declaration overrides an earlier one. Nothing is added to the tree.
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
        // Reached after either form is parsed, so a construction declaration is always rejected.
        throw new MinetraException(3904, "Construction declaration in prolog.");
    }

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

            // Binds the empty prefix, which resolveQName uses for unprefixed names of type 0. This
            // form returns a null AST.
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

            // This form changes the namespace used for type 2 names and returns the keyword node
            // with the URI as its text.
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

        // The keyword node is the root and carries the literal in its label. The literal node
        // itself is not attached.
        defaultCollationDecl_AST.label = s_AST.getText();
        defaultCollationDecl_AST = (QueryAstNode)currentAST.root;
        returnAST = defaultCollationDecl_AST;
    }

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
            schemaImport_AST = (QueryAstNode)currentAST.root;
            break;

        default:
            throw new NoViableAltException(LT(1), getFilename());
        }
        // Always thrown once the import has been parsed. The root is non-null here because the
        // keyword node was the first child added.
        throw new MinetraException(3904, (new StringBuffer()).append("line ").append(schemaImport_AST.getLine()).append(": schemaImport in prolog").toString());
    }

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
        // A namespace can be imported only once per parser.
        if(importedModules.containsKey(namespace))
            throw new MinetraException(3901, (new StringBuffer()).append("duplicate module import, line ").append(kim_AST.getLine()).toString());
        // The prefix is bound before the location check, so it stays bound even when the import is
        // then rejected.
        if(qn_AST != null)
            contextTracker.bindPrefix(qn_AST.getText(), namespace);
        if(loc_AST == null)
            throw new MinetraException(3904, (new StringBuffer()).append("module import without a location specification, line ").append(kim_AST.getLine()).toString());
        // Compile the imported module, then restore the resolver's current import.
        ModuleImportResolver.ModuleImport backup = moduleResolver.getCurrentImport();
        String query = moduleResolver.resolveImport(namespace, loc_AST.getText());
        XQueryFunctionModule module = QueryCompiler.compile(query, moduleResolver, loc_AST.getText());
        // The namespace declared inside the imported module must equal the one named in the
        // import.
        if(!namespace.equals(module.getModuleNamespace()))
            throw new MinetraException(3901, (new StringBuffer()).append("module import with wrong namespace declared, was: ").append(namespace).append(" expected (from module): ").append(module.getModuleNamespace()).append(" at line ").append(kim_AST.getLine()).toString());
        importedModules.put(namespace, module);
        // The module's parameters are copied into this parser's scope so the importing query can
        // refer to them.
        for(Pair varPair : module.getParameters())
            variables.copyVariable((NameBinding)varPair.first);

        // Restores the import that was current before compiling, because compiling the imported
        // module may change it.
        moduleResolver.setCurrentImport(backup);
        returnAST = moduleImport_AST;
    }

}
