package minetra;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import com.minetra.error.MinetraException;

/**
 * ANTLR LL(k) parser for the XPath/XQuery grammar that builds a QueryAstNode tree. Each rule
 * leaves its subtree in returnAST, and callers attach it from there. Name resolution and the
 * rewriting of built-in calls happen during parsing, so these rules depend on the current variable
 * scope and namespace bindings.
 */
public class XPathParser extends LLkParser
{
    /**
     * Implicit variable for the context item. functionCall binds it to implicit context arguments
     * through a node of type 133 whose text is "%$".
     */
    public static final QName3 Expression = new QName3("", "", "%$");
    /**
     * Implicit variable that position() resolves to. It is only found when the current scope binds
     * it, otherwise position() raises error 3901.
     */
    public static final QName3 POSITION_VAR = new QName3("", "", "%position");
    /**
     * Implicit variable that last() resolves to. Like POSITION_VAR, it is only found when the
     * current scope binds it.
     */
    public static final QName3 sizeName = new QName3("", "", "%size");
    /**
     * findVariable returns null when a name is unbound. functionCall relies on this to reject
     * position(), last() and implicit '.' outside a bound context.
     */
    private final VariableScope variables = new VariableScope();
    /**
     * Each function call node stores the scope this tracker reports when the call is parsed.
     */
    private NamespaceBindings contextTracker = new NamespaceBindings();
    /**
     * Set to true when a call resolves to function code 19. Nothing in this class resets it.
     */
    private boolean needsContext = false;

    /**
     * Parses a node kind test. Every branch resolves a qname, falling back to the wildcard "*"
     * where no name was given, except the bare keyword tests for 130, 131 and 132.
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
        // The keyword node becomes the tree root, because addASTChild makes the first child the
        // root when the root is still null. Reading currentAST.root before the closing token is
        // matched therefore returns this keyword node.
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
                astFactory.addASTChild(currentAST, s_AST);
                match(30);
                nodeKindTest_AST = (QueryAstNode)currentAST.root;
                // The text of the optional string literal becomes the test's qname. With no
                // literal, qname stays unset.
                nodeKindTest_AST.qname = new QName3("", null, s_AST.getText());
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
            // document-node() without an inner element test leaves qname null. It then falls back
            // to "*", resolved with kind 0, the same kind elementTest uses for element names.
            if(nodeKindTest_AST.qname == null)
                nodeKindTest_AST.qname = resolveQName("*", 0);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            break;

        case 191:
            elementTest();
            e_AST = (QueryAstNode)returnAST;
            astFactory.addASTChild(currentAST, returnAST);
            nodeKindTest_AST = (QueryAstNode)currentAST.root;
            // The element test takes node type 28, the same type a bare name token has, and
            // carries its qname on the retyped node.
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
            // Attribute wildcards resolve with kind 1, matching attributeTest, not with the
            // element kind 0.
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
     * Parses document-node(...). A nested element test contributes only its qname, and its subtree
     * is never attached, so the result is just the keyword node.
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
     * Parses attribute(name[, type[?]]). The name and type nodes are not attached to the tree;
     * only their resolved qnames are kept on the keyword node. Every path with a name returns
     * early, so the code after the outer switch only runs for empty parentheses.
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
                // Only the wildcard is accepted as a type. Any other type name fails with error
                // 3904, reporting the type token's line, after the attribute name has already been
                // resolved.
                if(!t_AST.getText().equals("*"))
                    throw new MinetraException(3904, (new StringBuffer()).append("line ").append(t_AST.getLine()).append(": typeNames in AttributeTests").toString());
                attributeTest_AST.typeName = resolveQName(t_AST.getText(), 3);
                switch (LA(1))
                {
                case 60:
                    match(60);
                    attributeTest_AST = (QueryAstNode)currentAST.root;
                    returnAST = attributeTest_AST;
                    return;

                // Token 192 is an optional marker after the type and is not kept in the tree.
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
     * Parses element(name[, type[?]]). The structure, checks and error code are the same as
     * attributeTest, except that names resolve with kind 0.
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
                    throw new MinetraException(3904, (new StringBuffer()).append("line ").append(t_AST.getLine()).append(": typeNames in ElementTests").toString());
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
     * A literal is a single leaf built from one of four token types. No value conversion happens
     * here.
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
     * Parses name(args). The name token is the root and each argument is a child, so the child
     * count equals nargs: 0 for "()", 1 plus one per comma otherwise. The name resolves with kind
     * 2, and the built-in lookup is keyed on both qname and nargs, so the same name with a
     * different arity can map to a different code or to none.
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

        // The root is the function-name token, so getText() returns the name exactly as written,
        // before resolution.
        String name = functionCall_AST.getText();
        QName3 qname = resolveQName(name, 2);
        functionCall_AST.qname = qname;
        functionCall_AST.scope = contextTracker.getScope();
        NameBinding symbol;
        QueryAstNode contextNode;
        // Built-in functions are rewritten to dedicated node types or bound to implicit variables
        switch(FunctionCodeResolver.lookupFunctionCode(qname, nargs))
        {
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
            // When a context item is in scope, a reference to it becomes the call's first child.
            // When none is bound, the call is left unchanged with no error, unlike code 3.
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
            needsContext = true;
            break;

        case 1:
            // position() becomes a plain variable reference (type 133) to the predicate's position
            // variable. It is rejected with 3901 outside a scope that binds that variable.
            symbol = variables.findVariable(POSITION_VAR);
            if(symbol == null)
            {
                throw new MinetraException(3901, (new StringBuffer()).append("line ").append(functionCall_AST.getLine()).append(": position() only recognized within predicate").toString());
            } else
            {
                functionCall_AST.setType(133);
                functionCall_AST.leftExpr = symbol;
            }
            break;

        case 2:
            symbol = variables.findVariable(sizeName);
            if(symbol == null)
            {
                throw new MinetraException(3901, (new StringBuffer()).append("line ").append(functionCall_AST.getLine()).append(": last() only recognized within predicate").toString());
            } else
            {
                functionCall_AST.setType(133);
                functionCall_AST.leftExpr = symbol;
            }
            break;

        case 3:
            // An implicit '.' argument is appended after any explicit arguments. Without a bound
            // context item this fails with 3901 rather than silently leaving the call unchanged.
            symbol = variables.findVariable(Expression);
            if(symbol == null)
            {
                throw new MinetraException(3901, (new StringBuffer()).append("line ").append(functionCall_AST.getLine()).append(": implicit '.' used without context node").toString());
            } else
            {
                contextNode = (QueryAstNode)astFactory.create(133, "%$");
                contextNode.leftExpr = symbol;
                functionCall_AST.addChild(contextNode);
            }
            break;

        // Calls whose code has no case here keep their original node type and children.
        default:
            break;
        }
        functionCall_AST = (QueryAstNode)currentAST.root;
        returnAST = functionCall_AST;
    }

    /**
     * The parentheses are dropped from the tree. The result is whatever optionalExpr leaves in
     * returnAST.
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
     * Dispatches on the first token to one constructor rule. Pairs of tokens (172/173, 174/175,
     * 178/179) each lead to the same rule, which handles both variants.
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
     * Keyword 13 becomes the root with a single expression child. The closing token 47 is required
     * and is not kept in the tree.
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
     * Same shape as unorderedExpr, with keyword 134 as the root.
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
     * Keeps every token, separators included, as a flat list of children under no root.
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
            // The name-only form needs at least one further (109, name) pair, so a lone name fails
            // here with NoViableAltException.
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
            // In this form the trailing (109, name) pairs are optional and may repeat any number
            // of times.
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
     * Accepts exactly one of three mode keywords as a single leaf.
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
     * Keyword 144 must be followed by a schema context location. Keyword 145 stands alone.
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
}
