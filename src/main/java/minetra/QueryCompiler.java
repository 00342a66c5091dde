/*
 * Turns XQuery source text into an XQueryFunctionModule in three stages. The ANTLR parser builds
 * an AST, and each top-level AST node is rewritten by the group-by, FLWOR and predicate passes. A
 * tree parser then turns the rewritten AST into the module. Syntax errors become MinetraException
 * parse errors with a file:line:column prefix, while other ANTLR failures become internal errors.
 * Whether the query updates data is read from the parser and stored on the module.
 */
package minetra;

import antlr.ANTLRException;
import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.RecognitionException;

import com.minetra.error.MinetraException;

public class QueryCompiler {

    private static String formatError(antlr.RecognitionException e) {
        return e.getFilename() + ":" + e.getLine() + ":" + e.getColumn() + ": "
                + e.getMessage();
    }

    public static XQueryFunctionModule compile(String src,
            ModuleImportResolver resolver) {
        // Uses "query" as the location shown in error messages.
        return compile(src, resolver, "query");
    }

    public static XQueryFunctionModule compile(String src,
            ModuleImportResolver resolver, String location) {
        XQueryLexer lexer = new XQueryLexer(src, location);
        XPathParser parser = new XPathParser(lexer, resolver);
        parser.setFilename(location);
        // The AST factory shares the parser's static context and has to be in place before parse
        // runs.
        MinetraASTFactory fact = new MinetraASTFactory(parser.getStaticContext());
        parser.setASTFactory(fact);

        boolean modifying = false;

        QueryAstNode ast;
        try {
            ast = (QueryAstNode)parser.parse();
            // Read only after a successful parse.
            modifying = parser.isUpdating();
        } catch (antlr.MismatchedTokenException e) {
            String errStr;
            // At end of input there is no token worth quoting, so the message gives only the
            // position.
            if (e.token.getType() == antlr.Token.EOF_TYPE)
                errStr = location + ":" + e.getLine() + ":" + e.getColumn()
                        + ": unexpected end of query";
            else errStr = formatError(e);
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, errStr);
        } catch (antlr.NoViableAltException e) {
            String errStr;
            if (e.token.getType() == antlr.Token.EOF_TYPE)
                errStr = location + ":" + e.getLine() + ":" + e.getColumn()
                        + ": unexpected end of query";
            else errStr = formatError(e);
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, errStr);
        } catch (ANTLRException e) {
            String errStr = e.toString();
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, errStr);
        }

        QueryAstNode n = ast;

        // The three passes run in this order on each top-level sibling in turn. The tree parser
        // afterwards receives the head node, ast.
        while (n != null) {
            // Rewrite group by expressions
            GroupByRewriter opt = new GroupByRewriter();
            opt.rewriteTree(n);

            // Optimize flwor constructs
            FlworOptimizer.optimize(n);

            // Rewrite predicate expressions
            PredicateRewriter.rewritePredicates(n);

            n = (QueryAstNode)n.nextSibling();
        }

        XQueryTreeParser tp = new XQueryTreeParser();

        // Modules imported during parsing must be handed over before parseQueryModule runs.
        tp.modules = parser.importedModules;
        try {
            XQueryFunctionModule expr = tp.parseQueryModule(ast);
            expr.setModifying(modifying);
            return expr;
        } catch (ANTLRException e) {
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR,
                    location
                            + ": internal error transforming the query: "
                            + e.getMessage());
        }
    }
}
