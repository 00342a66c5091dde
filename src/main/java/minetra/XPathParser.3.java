package minetra;

import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.impl.ASTArray;

import com.minetra.error.MinetraException;

/**
 * Parser that builds QueryAstNode trees and declares variables as a side effect of parsing. Each
 * rule method leaves its result in returnAST, so a caller must read returnAST right after the
 * call, before invoking another rule.
 */
public class XPathParser extends LLkParser {
    public static final QName3 contextItemName = new QName3("", "", "%$");
    /**
     * One scope stack per parser instance, shared by every rule method. Of the methods here, only
     * caseClause pushes and pops a scope; the others declare into whatever scope is current.
     */
    private final VariableScope variables = new VariableScope();
    /**
     * Read through getScope() to snapshot the current namespace scope onto type-testing nodes.
     */
    private NamespaceBindings contextTracker = new NamespaceBindings();

    /**
     * Builds a node rooted at the token-48 node with the binding expression as first child. It
     * holds one variable in leftExpr, an optional second variable in rightExpr, and copies of the
     * declared type fields. Any following clause is nested as the last child.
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
        // The optional type declaration is taken only on 71. 49 or 51 mean no type; anything else
        // is a parse error.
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
        // The binding expression is parsed before the variables are declared, so it cannot refer
        // to the variable it binds.
        match(51);
        exprSingle();
        astFactory.addASTChild(currentAST, returnAST);
        forExpr_AST = (QueryAstNode) currentAST.root;
        // Declaring here, after the binding expression but before the trailing clauses, makes the
        // variable visible to every clause nested below this one. No scope is pushed, so the
        // binding stays in the scope current on entry.
        QName3 qn = resolveName(q_AST.getText());
        forExpr_AST.leftExpr = variables.declareVariable(qn, true);
        // The second variable is declared after the first. If both names resolve the same, both
        // declarations are still made in that order.
        if (p_AST != null)
            forExpr_AST.rightExpr = variables.declareVariable(resolveName(p_AST
                    .getText()), true);
        // Precondition: typeDeclaration returns a node with at least one child; its first child
        // carries the type fields copied here.
        if (t_AST != null) {
            QueryAstNode item = t_AST.firstChild();
            forExpr_AST.qname = item.qname;
            forExpr_AST.variant = item.variant;
            forExpr_AST.opcode = item.opcode;
        }
        // The trailing clause becomes this node's last child. A chain of clauses therefore nests
        // one inside another rather than forming a flat list. 54, 55 and 64 end the chain and are
        // left for the caller.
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
     * Same shape as forExpr with token 40 before the expression and a single variable. The
     * declaration passes false where the for forms pass true.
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
        // The variable is declared only after exprSingle, so the bound expression cannot see the
        // new name.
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
     * Either token 54 or 55 starts the clause. Both produce a root of type 55; only the 54 form is
     * marked deferred, and later stages can tell the two apart only by that flag.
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
        // One or more specs separated by 45; each spec becomes a sibling child of the root.
        do {
            if (LA(1) != 45)
                break;
            match(45);
            orderSpec();
            s2_AST = (QueryAstNode) returnAST;
            astFactory.addASTChild(currentAST, returnAST);
        } while (true);
        orderExpr_AST = (QueryAstNode) currentAST.root;
        // The retyping happens after all specs are attached, so the children are unaffected.
        orderExpr_AST.setType(55);
        orderExpr_AST = (QueryAstNode) currentAST.root;
        returnAST = orderExpr_AST;
    }

    /**
     * Token 64 is consumed but no node is made for it. The result is the expression node itself,
     * flagged resolved, not a wrapper.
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
     * Parses a further comma-separated binding after token 45. The node is built from that token
     * and then retyped to 48, so later stages see it exactly like a forExpr node.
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
        // Declared before the trailing clauses are parsed so they can see it. It is stored on the
        // node only after them, because currentAST.root does not change when children are added.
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
     * The condition is the only child of the token-53 node.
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
     * Further comma-separated let binding, retyped to 52 so it is indistinguishable from a letExpr
     * node.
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
     * Produces a node of type 23 whose first child is the key expression. The optional parts must
     * come in a fixed order: 56/57, then 58 with its expression, then 61/62, then 63. Each later
     * switch accepts only the tokens that may still follow.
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
        // The key expression is wrapped under a fresh root. child is then moved to the end so
        // anything added later lands after the key expression.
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
                // enabled is set only when 56 or 57 is present; otherwise it keeps the node's
                // default.
                orderSpec_AST.enabled = true;
                break;

            case 57:
                match(57);
                orderSpec_AST = (QueryAstNode) currentAST.root;
                orderSpec_AST.enabled = false;
                break;

            case 58:
                // Only the expression between 59 and 60 is kept, appended after the key
                // expression; the 58 token node is not attached to the tree.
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
                // ordered is likewise touched only when 61 or 62 appears.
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
                // This branch always throws after consuming 63 and 30, so no orderSpec with token
                // 63 ever returns.
                match(63);
                QueryAstNode collationKeyword_AST = null;
                collationKeyword_AST = (QueryAstNode) astFactory.create(LT(1));
                match(30);
                orderSpec_AST = (QueryAstNode) currentAST.root;

                // collations in order specs are not supported
                throw new MinetraException(3904, "line "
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
     * Each binding gets type 65 whatever token started it. The chain must end in a satisfies
     * clause reached through 67; token 45 nests another binding as the last child.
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
        QName3 qn = resolveName(q_AST.getText());
        someSign_AST.setType(65);
        // Declared after the range expression and before the nested bindings and the satisfies
        // clause, which are the parts that can refer to it.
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
     * Token 67 is dropped; the result is the condition's own node.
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
     * Same as someSign, but every binding node gets type 66.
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
     * The optional variable is declared in a scope pushed only for this clause. It is visible in
     * the clause's return expression and gone after popScope.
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
        // The tokens listed after 50 are exactly those that can start sequenceType, so a clause
        // without a variable goes straight to the type.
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
        // d_AST is the item type node, or the type-20 node for the 188 form. Only type 28 records
        // the namespace scope.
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
     * variant holds the occurrence: 0 for none, 1 to 3 for an indicator, 4 for the token-188 form.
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
                            // +
                            sequenceType_AST.variant = 1;
                        } else if (o_AST.getType() == 97) {
                            // *
                            sequenceType_AST.variant = 2;
                        } else {
                            // ?
                            sequenceType_AST.variant = 3;
                        }
                        break;

                    // Tokens that may follow a type without an occurrence indicator. A new grammar
                    // context that can follow a sequence type must add its next token here, or
                    // parsing fails with NoViableAltException.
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
                // Added as a child of an empty pair, so it becomes the root that is then retyped
                // to 20.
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
     * Left-associative: each 76 becomes the new root over the tree built so far. With three
     * operands a, b, c the result is and(and(a, b), c).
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

    public final void instanceofExpr() throws RecognitionException,
            TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode instanceofExpr_AST = null;

        treatExpr();
        astFactory.addASTChild(currentAST, returnAST);
        // Chained tests nest left to right in the same way as andExpr. Each new root records the
        // namespace scope current when its type was parsed.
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

    public final void treatExpr() throws RecognitionException,
            TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode treatExpr_AST = null;

        castableExpr();
        astFactory.addASTChild(currentAST, returnAST);
        // Same nesting as instanceofExpr, each level capturing its own scope snapshot.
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

    public final void castableExpr() throws RecognitionException,
            TokenStreamException {
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        QueryAstNode castableExpr_AST = null;

        castExpr();
        astFactory.addASTChild(currentAST, returnAST);
        // Unlike the two rules above, the right side is a singleType rather than a sequenceType.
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


}
