package minetra;

import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.util.ArrayList;

public class XPathParser extends LLkParser
 {

    /**
     * A local name beginning with "%" is not a legal XML name, so these three names cannot collide
     * with a name written by XML naming rules.
     */
    public static final QName3 ANON_VARIABLE = new QName3("", "", "%$");

    public static final QName3 POSITION_PARM = new QName3("", "", "%position");

    public static final QName3 SIZE_PARM = new QName3("", "", "%size");

    private final VariableScope variables = new VariableScope();

    private NamespaceBindings contextTracker = new NamespaceBindings();

    private DebugOptions staticContext = new DebugOptions();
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
        // The variable node is never attached. Its name survives only as the root's qname.
        q_AST = (QueryAstNode)returnAST;
        {
        switch ( LA(1)) {
        case 71:
        {
            // The optional type is consumed here, but its subtree is not added to the declaration
            // tree.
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
        
        varDefn_AST.qname = resolveName(q_AST.getText());
        // The variable is declared before the initializer is parsed, so its name is already
        // declared while the initializer is read. Moving this below the next switch changes that.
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
     * Exactly one of tokens 42, 43 or 44 is accepted. With no root made, the result is that single
     * leaf node.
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
     * Contributes no tree. optionDecl_AST is never assigned, so returnAST is always null and the
     * only effect is the setting pushed onto staticContext. Tokens 32, 28 and 30 must come in that
     * order.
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
        // The name is resolved with mode 0. The value token's text is passed unchanged.
        staticContext.pushSetting( resolveQName(s_AST.getText(), 0), val_AST.getText());
        returnAST = optionDecl_AST;
    }
    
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
        // The scope is opened before paramList so the parameters are declared inside it.
        variables.pushScope();
        paramList();
        p_AST = (QueryAstNode)returnAST;
        astFactory.addASTChild(currentAST, returnAST);
        {
        switch ( LA(1)) {
        case 199:
        {
            match(199);
            // The declared return type is consumed for syntax only. Neither it nor token 60
            // reaches the tree.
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
            // With token 41 the whole declaration is discarded. The root is cleared, child becomes
            // null too, and the caller receives null.
            functionDefn_AST=null;currentAST.root=functionDefn_AST;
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
            // The qname is set only once the body has parsed, using mode 2. The name token itself
            // is never attached to the tree.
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
     * No node is made root, so the result is the first token's node with the other two chained
     * after it as siblings. The two accepted forms are 36 28 29 and 37 36 29.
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
        
        bindVar_AST.setType(12);
        bindVar_AST = (QueryAstNode)currentAST.root;
        
        returnAST = bindVar_AST;
    }
    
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
     * A single expression is returned as is, with no wrapper node. Two or more become children of
     * one token-45 node.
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
                // Later 45 tokens are matched without creating nodes, so the list stays flat. "a,
                // b, c" gives one node with three children, not nested pairs.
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
        // These are the tokens allowed to follow a sequence, where 1 is ANTLR's end-of-file type.
        // Any other token raises NoViableAltException.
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
     * Never returns null. When the next token can only follow an expression, a synthetic node of
     * type 4 with text "()" stands in for the empty sequence.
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
        // This list is exprSingle's start set. A token added there must be added here as well, or
        // an optional expression starting with it is rejected.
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
     * Dispatches on one token of lookahead, so the case lists must stay disjoint.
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
     * Neither delimiter enters the tree. The result is the exprSequence tree itself.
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
        
        // Variables declared by the for, let, some or every binders are dropped at the matching
        // popScope, so they are not visible after this expression.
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
        // Tokens 54 and 55 start an order clause. Token 64 may follow directly when there is none.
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
        returnExpr();
        re_AST = (QueryAstNode)returnAST;
        flworExpr_AST = (QueryAstNode)currentAST.root;
        
        // Without an order clause, the return expression is attached to the binding clauses and
        // that clause tree becomes the result.
        if ( oe_AST==null ) {
            attachReturn( expr, re_AST );
            flworExpr_AST = expr;
        }
        else {
            // With an order clause, the order node becomes the root and
            // the binder vars that are not used are pruned:
            
            // (1) compute binder vars from the clauses;
            ArrayList vars = collectForVars(expr, null);
            // (2) collect the vars used in the order clause and the clauses;
            ArrayList orderVars = collectOrderVars(oe_AST, null);
            // Both calls fill the same list, so orderVars holds the variables referenced by the
            // order specs and by the binding clauses themselves. retainAll then keeps only binder
            // vars that appear there.
            orderVars = collectOrderVars(expr, orderVars);
            // (3) prune unused vars:
            vars.retainAll(orderVars);
            QueryAstNode unused = null;
            // pruneUnused may return a node split off from expr, or null when nothing was split
            // off. When it returns a node, the return expression hangs under that node rather than
            // directly under the order node.
            unused = pruneUnused( expr, vars );
            // (4) put list of used binder vars in the orderby clause:
            vars = collectForVars(expr, null);
            oe_AST.setBinderVars(vars);
            // Resulting shape: the order node has the clauses first, then the children it already
            // had, then either the pruned part carrying the return or the return expression
            // itself.
            oe_AST.insertFirstChild(expr);
            if ( unused!=null ) {
                attachReturn( unused, re_AST );
                oe_AST.addChild(unused);
            } else
                oe_AST.addChild(re_AST);
            flworExpr_AST = oe_AST;
        }
        // The subrule results were never added with addASTChild, so the root is set here by hand.
        // child is moved to the end so any later append goes after the last child.
        currentAST.root = flworExpr_AST;
        currentAST.child = flworExpr_AST!=null &&flworExpr_AST.firstChild()!=null ?
        flworExpr_AST.firstChild() : flworExpr_AST;
        currentAST.advanceChildToEnd();
        returnAST = flworExpr_AST;
    }
    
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
        // Declared only after the domain expression is parsed, so that expression resolves the
        // name against outer scopes, not against this binding.
        someExpr_AST.leftExpr = variables.declareVariable(resolveName(v),true) ;
        
        // The type declaration is not attached. Instead, the qname, variant and opcode of its
        // first child are copied onto the quantifier node.
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            someExpr_AST.qname = item.qname;
            someExpr_AST.variant = item.variant;
            someExpr_AST.opcode = item.opcode;
        }
        {
        // Either someSign or satisfiesExpr must follow. Any other token raises.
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
     * Mirrors someExpr step for step with token 66, so a change to one belongs in the other.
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
    
    public final void typeswitchExpr() throws RecognitionException, TokenStreamException {
        
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode typeswitchExpr_AST = null;
        QueryAstNode q_AST = null;
        
        // This scope covers the operand, the case clauses, the default variable and the default
        // expression.
        variables.pushScope();
        QueryAstNode tmp51_AST = null;
        tmp51_AST = (QueryAstNode)astFactory.create(LT(1));
        astFactory.makeASTRoot(currentAST, tmp51_AST);
        match(68);
        exprSequence();
        astFactory.addASTChild(currentAST, returnAST);
        match(60);
        {
        int _cnt78=0;
        _loop78:
        do {
            if ((LA(1)==70)) {
                caseClause();
                astFactory.addASTChild(currentAST, returnAST);
            }
            else {
                // At least one case clause (token 70) is required. Zero raises
                // NoViableAltException.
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
            // Declared after all case clauses are parsed, so only the default branch sees this
            // variable.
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
        // Captured before popScope, recording the namespace scope in effect at the end of the
        // expression.
        typeswitchExpr_AST.scope = contextTracker.getScope();
        variables.popScope();
        typeswitchExpr_AST = (QueryAstNode)currentAST.root;
        returnAST = typeswitchExpr_AST;
    }
    
    /**
     * Tokens 60, 73 and 74 are dropped, leaving exactly three children in order: condition,
     * then-branch, else-branch. The else branch is mandatory.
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
     * Left-associative. Each 75 token becomes root over the tree built so far, so "a or b or c"
     * yields or(or(a, b), c). A single operand is returned without an or node.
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
    

}
