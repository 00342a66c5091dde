/*
 * Evaluates a call to a named function with a fixed list of argument expressions. With a
 * FunctionDefinition given at construction, evaluate sets the call's namespace scope and passes
 * the raw argument expressions to it. Otherwise it tries an extension function registered in the
 * context under the name, and failing that builds a FunctionCallResult. That result finds a
 * compiled function matching both name and argument count, binds each argument as a variable of a
 * fresh function context, and streams values from the evaluated body.
 */
package minetra;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.Iterator;

public class FunctionCallExpr extends ExpressionBase {

    private ExpandedName name;
    private ExpressionBase[] args;
    private NamespaceBindings.Scope scope;
    /**
     * Set by FunctionCallResult when the definition was found only in the sub-context for the
     * name's namespace URI; it lives on this expression, not on each result.
     */
    private boolean usesSubContext = false;
    private FunctionDefinition function;

    public FunctionCallExpr(ParseLocation info, ExpandedName qname, NamespaceBindings.Scope scope,
            ExpressionBase[] args
    ) {
        super(info);
        this.name = qname;
        this.scope = scope;
        this.args = args;
    }

    public FunctionCallExpr(ParseLocation info, FunctionDefinition function, ExpandedName qname, NamespaceBindings.Scope scope, ExpressionBase[] args) {
        super(info);
        this.function = function;
        this.name = qname;
        this.scope = scope;
        this.args = args;
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        if (function != null) {
            context.setScope(scope);
            try {
                return function.evaluate(this.info, context, ordered, args);
            } catch (MinetraException e) {
                // A value error met in the call that has no line yet (none from an inner call)
                // gets this call's line and name, as the arity error does.
                if (e.getErrorCode() != MinetraException.XQUERY_ERROR_VALUE || e.getMessage().contains(": line ")) {
                    throw e;
                }
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, e, "line " + getSourceLine() + ": " + name + "/" + args.length);
            }
        } else {
            MinetraXQueryExtensionFunctionIf extFunc = context.getExtensionFunction(name);
            if (extFunc != null) {
                return new ExternalFunctionIterator(context, extFunc, args);
            } else {
                return new FunctionCallResult(context, ordered);
            }
        }
    }

    /**
     * Without a FunctionDefinition no return type is known here, so ANY is reported.
     */
    public SequenceTypeInfo getSignature() {
        if (function != null) {
            return function.getSignature();
        } else {
            return SequenceTypeInfo.ANY;
        }
    }

    private class FunctionCallResult extends SequenceResult {

        public final FunctionCallExpr owner;
        private CompiledFunction definition;
        private QueryContext functionContext;
        private LetBinding[] argIterators;
        private SequenceResult delegate;

        public FunctionCallResult(QueryContext context, boolean ordered) {
            super(context);
            owner = FunctionCallExpr.this;
            // try to find the function in the context? 
            if (definition == null) {
                definition = findDefinition(context);
                // try to find the function in a subcontext?
                if (definition == null) {
                    // Reached only when the given context has no match; the fallback context is
                    // chosen by the called name's namespace URI.
                    QueryContext subContext = context.getSubContext(owner.name.getUri());
                    if (subContext != null) {
                        definition = findDefinition(subContext);
                        usesSubContext = true;
                    }
                    if (definition == null) {
                        throw new MinetraException(MinetraException.XQUERY_UNKNOWN_FUNCTION,
                                "line "
                                + getSourceLine() + ": "
                                + owner.name.toString() + "/" + String.valueOf(owner.args.length));
                    }
                }
                // create function context
                functionContext = null;
                if (!usesSubContext) {
                    // The new context is sized by the definition's variable count, and the loop
                    // below fills slots 0 to n-1 with the arguments in order.
                    functionContext = context.createSubContext(definition.getVarCount(), getSourceLine(), name);
                } else { // bind variables from sub context
                    functionContext = context.getSubContext(name.getUri()).createSubContext(definition.getVarCount(), getSourceLine(), name);
                }
                argIterators = new LetBinding[owner.args.length];
                for (int i = 0; i < owner.args.length; i++) {
                    // Each argument is bound over the caller's context, not the function context,
                    // so argument expressions are evaluated where the call appears.
                    argIterators[i] = new LetBinding(owner.args[i], context);
                    functionContext.setVariable(i, argIterators[i]);
                }
            }
            // reset the bindings for each function call 
            for (int i = 0; i < owner.args.length; i++) {
                argIterators[i].invalidate();
            }
            // evaluate in the result context
            delegate = definition.getScope().evaluate(functionContext, ordered);
        }

        private CompiledFunction findDefinition(QueryContext context) {
            // Only the first candidate with an equal name and an equal argument count is returned,
            // so same-named functions of different arity are told apart.
            Iterator<CompiledFunction> functions = context.getSortKeys().iterator();
            while (functions.hasNext()) {
                CompiledFunction funcdef = functions.next();
                ExpandedName funcname = funcdef.getBody();
                int funcargs = funcdef.getArgCount();
                if (funcname.equals(owner.name) && funcargs == owner.args.length) {
                    return funcdef;
                }
            }
            return null;
        }

        /**
         * Values and flags come straight from the body's result, so this class only forwards them.
         */
        public XPathValue nextValue() {
            return delegate.nextValue();
        }

        @Override
        public int getFlags() {
            return delegate.getFlags();
        }
    }
}
