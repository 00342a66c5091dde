/*
 * Extends the ANTLR CommonAST node with the source position and the compiler's per-node data. That
 * data covers bound names, expanded names, opcode and variant, flags, a slot and the namespace
 * scope, plus the debug setting the node was built with. The child and sibling accessors are
 * overridden to return QueryAstNode, so tree walks stay typed. copy gives a clone detached from
 * its siblings. copyFrom turns this node into another by taking over its fields and children.
 */
package minetra;

import antlr.CommonAST;
import antlr.Token;
import antlr.collections.AST;

import com.minetra.error.MinetraException;

import java.util.ArrayList;

public class QueryAstNode extends CommonAST implements Cloneable
{
    public int       line;
    public int       column;
    public NameBinding leftExpr = null;
    public NameBinding rightExpr = null;

    public ExpandedName qname = null;
    public ExpandedName typeName = null;

    public String     label;
    public NamespaceBindings.Scope      scope;
    public NameBinding       inputExpr;
    public NameBinding       outputExpr;

    public short        opcode;
    public short        variant;
    public boolean      deferred    = false;
    public boolean      enabled     = true;
    public boolean      ordered     = false;
    public boolean      resolved    = false;

    public int      slot = -1;

    private ArrayList<NameBinding> binderVars;
    private DebugOptions.Setting setting;
    
    public QueryAstNode( DebugOptions.Setting setting )
    {
        this.setting = setting;
    }

    public QueryAstNode(DebugOptions.Setting setting, int type)
    {
        setType(type);
        this.setting = setting;
    }

    public QueryAstNode(DebugOptions.Setting setting, int type, String txt)
    {
        setType(type);
        setText(txt);
        this.setting = setting;
    }

    /**
     * Children and field objects are shared with p, not copied. typeName, label, the four flags,
     * slot and binderVars are not taken over.
     */
    public void copyFrom( final QueryAstNode p )
    {
        setType(p.getType());
        setText(p.getText());
        setFirstChild(p.firstChild());
        line = p.line;
        column = p.column;
        leftExpr = p.leftExpr;
        rightExpr = p.rightExpr;
        qname = p.qname;
        scope = p.scope;
        inputExpr = p.inputExpr;
        outputExpr = p.outputExpr;
        opcode = p.opcode;
        variant = p.variant;
        setting = p.setting;
    }

    public void initialize(final Token tok)
    {
        super.initialize(tok);
        // Line and column come from the token, so a node not built from a token keeps 0 until
        // copyFrom or a direct assignment sets them.
        line = tok.getLine();
        column = tok.getColumn();
    }

    public int getLine()
    { return line; }

    public int getColumn()
    { return column; }

    public QueryAstNode copy()
    {
        try
        {
            // clone copies fields shallowly, so the copy shares its children and field objects.
            // Only the sibling link is cut, so the copy can be attached elsewhere.
            final QueryAstNode p = (QueryAstNode) clone();
            p.setNextSibling(null);
            return p;
        }
        catch ( final CloneNotSupportedException e )
        { throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR); }
    }

    public String toString()
    {
        // Only the token type number is printed, not the text.
        return Integer.toString(getType());
    }

    public QueryAstNode childAt( final int n )
    {
        int k;
        QueryAstNode retval = firstChild();
        // Children count from 1: childAt(1) is the first child, and any n of 1 or less also gives
        // it. An n past the last child gives null.
        for ( k = 1; k < n && ( retval != null ); retval = retval.nextSibling(), k++ )
            ;
        return retval;
    }

    public QueryAstNode firstChild()
    { return (QueryAstNode)super.getFirstChild(); }

    public QueryAstNode nextSibling()
    { return (QueryAstNode)super.getNextSibling(); }

    public void insertFirstChild( QueryAstNode child )
    {
        QueryAstNode currChild = firstChild();
        setFirstChild( child );
        // The old first child becomes the new child's next sibling, so any siblings the child had
        // before are dropped from it.
        child.setNextSibling( currChild );
    }

    public DebugOptions.Setting getSetting()
    {
        return setting;
    }

    public ArrayList<NameBinding> getBinderVars()
    {
        return binderVars;
    }

    public void setBinderVars(ArrayList<NameBinding> binderVars)
    {
        this.binderVars = binderVars;
    }

    /**
     * The AST getters route to the typed accessors, so code reading through the AST interface sees
     * the same links.
     */
    public AST getNextSibling()
    {
        return nextSibling();
    }

    /** The first child, as some parser rules ask for it. */
    public AST getFirstChildNode()
    {
        return getFirstChild();
    }

    public AST getPathChild()
    {
        return getFirstChild();
    }

    public AST getFirstChild()
    {
        return firstChild();
    }
}

// end of file
