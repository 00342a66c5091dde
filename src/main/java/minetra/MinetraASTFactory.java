package minetra;

import antlr.ASTFactory;
import antlr.Token;
import antlr.collections.AST;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

/**
 * Builds every AST node as a QueryAstNode that carries the debug settings. The create overrides route
 * ANTLR's calls to createNode.
 */
public class MinetraASTFactory extends ASTFactory {
    private DebugOptions settings;

    public MinetraASTFactory(final DebugOptions sett) {
        settings = sett;
    }

    public QueryAstNode createNode(final int type) {
        return new QueryAstNode(settings.getSettings(), type);
    }

    public QueryAstNode createNode(final int type, final String text) {
        return new QueryAstNode(settings.getSettings(), type, text);
    }

    public QueryAstNode createNode(final Class c) {
        // Only QueryAstNode itself is accepted. Any other class fails with error 3900 instead of being
        // instantiated.
        if (!c.equals(ClassLiteral.getClass("minetra/QueryAstNode"))) {
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }

        return new QueryAstNode(settings.getSettings());
    }

    public QueryAstNode createNode(final Token tok, final String className) {
        if (!className.equals(ClassLiteral.getClass("minetra/QueryAstNode").getName())) {
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }

        return new QueryAstNode(settings.getSettings(), tok.getType(), tok.getText());
    }

    public AST create(final Class type) {
        return createNode(type);
    }

    public AST create(final Token tok, final String className) {
        return createNode(tok, className);
    }

    public AST create(final int type, final String text) {
        return createNode(type, text);
    }

    public AST create(final int type) {
        return createNode(type);
    }
}
