/*
 * Holds the pieces of a compiled function: its body, the number of arguments, its enclosing scope
 * and how many variables the body refers to. All four are set once in the constructor and are only
 * read afterwards through getters.
 */
package minetra;

public class CompiledFunction {
    private ExpandedName body;
    private int argCount;
    private ExpressionBase scope;
    // how many variables refered by the body of the function
    private int varCount;

    public CompiledFunction(ExpandedName body, int argCount,
            ExpressionBase scope,
            int varCount) {
        this.body = body;
        this.argCount = argCount;
        this.scope = scope;
        this.varCount = varCount;
    }

    public ExpandedName getBody() {
        return body;
    }

    public int getArgCount() {
        return argCount;
    }

    public ExpressionBase getScope() {
        return scope;
    }

    public int getVarCount() {
        return varCount;
    }

}
